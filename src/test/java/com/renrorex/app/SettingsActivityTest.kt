/*
 * Opens SettingsActivity under Robolectric, in welcome mode or not. It checks that the alert style
 * is restored and saved, the version line, the welcome title and permission request, and how the
 * test alarm behaves with and without the notification permission.
 */
package com.renrorex.app

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The welcome extra is always set, false by default, so both modes come from one helper.
     */
    private fun open(welcome: Boolean = false) = Robolectric.buildActivity(
        SettingsActivity::class.java,
        Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_WELCOME, welcome),
    ).setup().get()

    @Test fun restoresAndSavesAlertStyleShowsVersionAndCloses() {
        // The style is saved before the screen opens, so the screen must restore it.
        Settings(app).alertStyle = Settings.ALERT_VIBRATE
        val screen = open()
        assertTrue(screen.findViewById<RadioButton>(R.id.radioVibrate).isChecked)
        screen.findViewById<RadioButton>(R.id.radioSilent).performClick()
        // A click saves the style at once.
        assertEquals(Settings.ALERT_SILENT, Settings(app).alertStyle)
        assertEquals("Version 1.0 (1)", screen.findViewById<TextView>(R.id.textVersion).text.toString())
        assertEquals("Settings", screen.title)
        // Up navigation finishes the screen.
        screen.onSupportNavigateUp()
        assertTrue(screen.isFinishing)
    }

    @Test fun welcomeModeSetsTitleAndAsksForNotifications() {
        val screen = open(welcome = true)
        assertEquals("Welcome to RenroRex", screen.title)
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun testAlarmNotifiesOnTheChannelOfTheStyle() {
        // With the permission already granted, the test alarm posts straight away.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        Settings(app).alertStyle = Settings.ALERT_SOUND
        open().findViewById<Button>(R.id.buttonTestAlarm).performClick()
        val alarm = notifications.single()
        // The channel follows the saved style: the sound style posts on alerts_sound_v3.
        assertEquals("alerts_sound_v3", alarm.channelId)
        assertEquals("M5.8 earthquake", alarm.extras.getString("android.title"))
    }

    @Test fun testAlarmWithoutPermissionAsksThenOpensNotificationSettings() {
        val screen = open()
        screen.findViewById<Button>(R.id.buttonTestAlarm).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        // The denial is fed back by hand, since Robolectric does not answer permission requests.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Notifications are off: alerts cannot be shown", ShadowToast.getTextOfLatestToast())
        val opened = shadowOf(screen).nextStartedActivity
        // After the denial the screen shows a toast and opens the app's notification settings, and
        // it posts nothing.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertTrue(notifications.isEmpty())
    }
}
