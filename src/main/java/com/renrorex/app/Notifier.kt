package com.renrorex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.util.Locale

/**
 * Builds and posts the earthquake alert notification.
 *
 * Channel model:
 *  - VERSIONED channel IDs, so a change to the sound/importance/vibration
 *    defaults takes effect. NotificationChannel freezes those properties the
 *    first time a channel is created, so a changed channel needs a new id.
 *  - The channel is resolved from the alert style at notify time.
 *  - Tapping the notification opens the quake's detail page.
 */
object Notifier {

    /** Creates the channels and retires stale ones from older versions. */
    fun ensureChannel(context: Context) {
        // Deleting an id that does not exist does nothing, so this clean-up is safe to repeat on
        // every call.
        val nm = context.getSystemService(NotificationManager::class.java)
        // Old channel ids from earlier versions — remove so the app never
        // holds two conflicting channels.
        listOf("earthquake_alerts", "alerts_full", "alerts_sound",
            "alerts_full_v2", "alerts_sound_v2").forEach(nm::deleteNotificationChannel)

        // Resource URI for the bundled raw sound, so the channel plays it instead of the system
        // default.
        val alarmSound = Uri.parse("android.resource://${context.packageName}/${R.raw.seismo_alarm}")

        // Full alerts play their sound as an alarm; sound-only alerts as a notification.
        nm.createNotificationChannel(createChannel(context, "alerts_full_v3", R.string.channel_full,
            NotificationManager.IMPORTANCE_HIGH, alarmSound, AudioAttributes.USAGE_ALARM, vibrate = true))
        nm.createNotificationChannel(createChannel(context, "alerts_sound_v3", R.string.channel_sound,
            NotificationManager.IMPORTANCE_DEFAULT, alarmSound, AudioAttributes.USAGE_NOTIFICATION, vibrate = false))

        // Usage is never read here: with no sound, setSound gets null attributes.
        nm.createNotificationChannel(createChannel(context, "alerts_vibrate", R.string.channel_vibrate,
            NotificationManager.IMPORTANCE_DEFAULT, sound = null, usage = 0, vibrate = true))
        nm.createNotificationChannel(createChannel(context, "alerts_silent", R.string.channel_silent,
            NotificationManager.IMPORTANCE_LOW, sound = null, usage = 0, vibrate = false))
    }

    private fun createChannel(
        context: Context, id: String, nameRes: Int, importance: Int,
        sound: Uri?, usage: Int, vibrate: Boolean,
    ) = NotificationChannel(id, context.getString(nameRes), importance).apply {
        description = context.getString(R.string.channel_description)
        enableVibration(vibrate)
        // Audio attributes are built only when there is a sound to play.
        setSound(sound, sound?.let {
            AudioAttributes.Builder().setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        })
    }

    /** Picks the channel for the current style. */
    private fun channelFor(style: String) = when (style) {
        Settings.ALERT_SILENT -> "alerts_silent"
        Settings.ALERT_VIBRATE -> "alerts_vibrate"
        Settings.ALERT_SOUND -> "alerts_sound_v3"
        else -> "alerts_full_v3"
    }

    /**
     * Below API 33 no runtime permission is needed to post notifications.
     */
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun notifyQuake(context: Context, quake: Earthquake) {
        // Without permission the alert is dropped silently.
        if (!canNotify(context)) return
        // Runs on every alert so the channels exist before posting. Recreating an existing id does
        // not change its frozen sound, importance or vibration.
        ensureChannel(context)

        // Request code is per quake, so each notification opens its own page. FLAG_UPDATE_CURRENT
        // refreshes the intent when the same quake is posted again.
        val pending = PendingIntent.getActivity(
            context, quake.id.hashCode(),
            Intent(Intent.ACTION_VIEW, Uri.parse(quake.detailsUrl)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Locale.US keeps a decimal point in every locale, e.g. 4.56 shows as "4.6".
        val title = context.getString(R.string.notification_title, "%.1f".format(Locale.US, quake.magnitude))
        val time = DateFormat.getTimeFormat(context).format(quake.timeMillis)
        val text = context.getString(R.string.notification_text, quake.place, time)

        // The style is read on every alert, so a settings change applies to the next notification.
        val notification = NotificationCompat.Builder(context, channelFor(Settings(context).alertStyle))
            .setSmallIcon(R.drawable.ic_quake)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()

        // The same quake id gives the same notification id, so a repeat alert replaces the earlier
        // one.
        NotificationManagerCompat.from(context).notify(quake.id.hashCode(), notification)
    }
}
