/*
 * Settings screen. A radio group is bound to Settings.alertStyle, a button fires a test alarm, and
 * a line shows the installed version. On Android 13 and later, notification permission is
 * requested through a result launcher. The testAfterGrant flag links a test-button press to the
 * launcher's callback, so a test alarm fires only after the user grants permission. A refusal
 * sends the user to the system notification page.
 */
package com.renrorex.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var settings: Settings
    /**
     * Only the test button sets this to true. The welcome request leaves it false, so its result
     * triggers neither an alarm nor the settings page.
     */
    private var testAfterGrant = false

    /**
     * Registered as a field initialiser because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted && testAfterGrant) {
                fireTestAlarm()
            } else if (!granted && testAfterGrant) {
                Toast.makeText(this, R.string.notifications_denied, Toast.LENGTH_LONG).show()
                openAppNotificationSettings()
            }
            // Reset after every result, so a later welcome-style request does not fire a stale
            // test.
            testAfterGrant = false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        applyEdgeToEdgeInsets(findViewById(R.id.root), findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        settings = Settings(this)

        // First-run welcome: request notification permission up front.
        val welcome = intent.getBooleanExtra(EXTRA_WELCOME, false)
        // Welcome launches retitle the screen and ask for permission only when Notifier.canNotify
        // reports that notifications are blocked.
        if (welcome) {
            title = getString(R.string.welcome_title)
            if (!Notifier.canNotify(this)) requestNotificationPermission()
        }

        // Alert style selector.
        val styleGroup = findViewById<RadioGroup>(R.id.groupAlertStyle)
        // The matching button is checked before the listener is attached, so restoring the state
        // writes nothing back. An unrecognised stored value shows as full.
        styleGroup.findViewById<RadioButton>(
            when (settings.alertStyle) {
                Settings.ALERT_FULL -> R.id.radioFull
                Settings.ALERT_SOUND -> R.id.radioSound
                Settings.ALERT_VIBRATE -> R.id.radioVibrate
                Settings.ALERT_SILENT -> R.id.radioSilent
                else -> R.id.radioFull
            }
        ).isChecked = true
        // Any checked id other than sound, vibrate or silent is stored as full.
        styleGroup.setOnCheckedChangeListener { _, checkedId ->
            settings.alertStyle = when (checkedId) {
                R.id.radioSound -> Settings.ALERT_SOUND
                R.id.radioVibrate -> Settings.ALERT_VIBRATE
                R.id.radioSilent -> Settings.ALERT_SILENT
                else -> Settings.ALERT_FULL
            }
        }

        // There are three paths. If notifications already work, the alarm fires at once. On
        // Android 13 and later, permission is requested with the flag set. Below 13 there is no
        // runtime permission to ask for, so the user is sent to the app's notification settings
        // instead.
        findViewById<Button>(R.id.buttonTestAlarm).setOnClickListener {
            if (Notifier.canNotify(this)) {
                fireTestAlarm()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                testAfterGrant = true
                requestNotificationPermission()
            } else {
                Toast.makeText(this, R.string.notifications_denied, Toast.LENGTH_LONG).show()
                openAppNotificationSettings()
            }
        }

        // Version line.
        val info = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.textVersion).text = getString(
            R.string.version_line,
            info.versionName,
            info.longVersionCode
        )

    }

    /**
     * Does nothing below Android 13, so on older devices the welcome path shows no prompt.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Fires an M5.8 test alarm through the normal notification path, centred on the
     * configured area, to confirm that notifications work.
     */
    private fun fireTestAlarm() {
        val area = settings.area
        // The id embeds the current time, so repeated tests get distinct ids. For the default
        // whole-world area, the coordinates work out to 0,0.
        val fakeQuake = Earthquake(
            id = "test-local-${System.currentTimeMillis()}",
            magnitude = 5.8,
            place = getString(R.string.test_alarm_place),
            timeMillis = System.currentTimeMillis(),
            latitude = (area.minLat + area.maxLat) / 2.0,
            longitude = (area.minLon + area.maxLon) / 2.0,
            depthKm = 10.0,
            url = "https://www.openstreetmap.org/",
            "TEST"
        )
        Notifier.notifyQuake(this, fakeQuake)
    }

    private fun openAppNotificationSettings() {
        // runCatching swallows the failure when no activity can handle the intent, so the button
        // then only shows the toast.
        runCatching {
            startActivity(
                Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
            )
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object { const val EXTRA_WELCOME = "welcome" }
}
