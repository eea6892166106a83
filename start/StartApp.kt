/*
 * Holds shared Robolectric helpers for the tests and a StartApp runner that plays the app by hand.
 * awaitMain drives the main looper while background work returns. touchSlider, rowView, rowText
 * and snackbarText act on or read views as a user would. StartApp builds MainActivity at
 * construction, then start alternates action, host and show. host plays Android's part by opening
 * started activities, answering permission requests and running the service. show prints only what
 * the shown set has not yet recorded.
 */
package com.renrorex.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.renrorex.stubs.StubServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until [done] holds, as the app's background fetches return to it. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // A wall-clock deadline, because background threads run in real time while the looper is only
    // idled.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs every task due on the main looper, such as posted fetch results.
        shadowOf(Looper.getMainLooper()).idle()
        // Checks after each idle and returns at the deadline without failing, so callers assert
        // afterwards; awaitMain(300) { false } is a plain 300 ms wait.
        if (done() || System.currentTimeMillis() > end) return
        // Gives background threads time to post their results.
        Thread.sleep(20)
    }
}

/** Touches the slider at [value] and lets go, as a finger would. */
fun touchSlider(slider: Slider, value: Float) {
    // Maps the value to a pixel offset. For example, valueFrom 0, valueTo 10, trackWidth 500,
    // padding 20 and value 6 give x = 20 + 0.6 × 500 = 320.
    val x = slider.trackSidePadding + (value - slider.valueFrom) / (slider.valueTo - slider.valueFrom) * slider.trackWidth
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        // Down, then up at the same point at mid-height, so the slider sees a press and a release.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, slider.height / 2f, 0))
    }
}

/** Row [n] of the quake list, bound as the list binds it. */
fun rowView(list: RecyclerView, n: Int): View {
    val adapter = list.adapter as QuakeAdapter
    // Builds a fresh holder of view type 0 and binds it, so any position works whatever is on
    // screen.
    return adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, n) }.itemView
}

/** What row [n] shows: magnitude | place | details. */
fun rowText(list: RecyclerView, n: Int): String {
    val view = rowView(list, n)
    // Joins the three texts with " | ", the form the tests match on.
    return listOf(R.id.textMagnitude, R.id.textPlace, R.id.textDetails).joinToString(" | ") { view.findViewById<TextView>(it).text }
}

/** The text of the snackbar that [activity] shows, if any. */
fun snackbarText(activity: Activity): String? =
    activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

/**
 * The start command's host, not a test (it asserts nothing; it runs only with -Dtest=StartApp):
 * Robolectric runs MainActivity against the stubs/ stand-ins, waits for the first fetch and prints
 * the screen. -Dactions=a,b,... then does each job as a person would and prints what changed:
 * refresh, search:NAME, mapview, magnitude:X, alerts:on, alerts:off, tap:N, settings, style:ID,
 * testalarm, up, add:ID:MAG:LAT:LON:PLACE, drop. Permission requests are answered with -Dgrant
 * (true unless false). Like Android, it creates the service that the app starts and stops.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val stub = StubServers()
    // Built at construction, before list further down, which reads it during initialization.
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Set when host opens the settings screen and cleared when that screen finishes.
    private var settingsScreen: SettingsActivity? = null
    // Controller of the running service; null while it is stopped.
    private var service: ServiceController<AlertStreamService>? = null
    // Permission requests, snackbars, toasts and lines already reported, so each is handled or
    // printed once.
    private val shown = mutableSetOf<Any>()
    // Row 0 as it was before the current action, used to spot a fetch that changed the list.
    private var firstRow = ""

    @Test
    fun start() {
        host("start")
        // Waits for the first fetch, which shows as the title leaving the app name.
        awaitMain { main.title.toString() != main.getString(R.string.app_name) }
        show("start")
        // Actions come from the actions property, comma-separated, with blank entries skipped.
        for (action in System.getProperty("actions", "").split(",").filter { it.isNotBlank() }) {
            // For an action without a colon this is the whole action, since substringAfter returns
            // its input when the delimiter is missing.
            val arg = action.substringAfter(":")
            firstRow = row(0)
            when (action.substringBefore(":")) {
                "refresh" -> shadowOf(main).clickMenuItem(R.id.action_refresh)
                "search" -> {
                    main.findViewById<EditText>(R.id.inputSearch).setText(arg)
                    main.findViewById<View>(R.id.buttonSearch).performClick()
                }
                "mapview" -> main.findViewById<View>(R.id.buttonUseMapView).performClick()
                "magnitude" -> touchSlider(main.findViewById(R.id.sliderMagnitude), arg.toFloat())
                "alerts" -> main.findViewById<SwitchMaterial>(R.id.switchAlerts).isChecked = arg == "on"
                "tap" -> rowView(list, arg.toInt()).performClick()
                "settings" -> shadowOf(main).clickMenuItem(R.id.action_settings)
                "style" -> settingsScreen!!.findViewById<View>(app.resources.getIdentifier(arg, "id", app.packageName)).performClick()
                "testalarm" -> settingsScreen!!.findViewById<View>(R.id.buttonTestAlarm).performClick()
                "up" -> settingsScreen!!.onSupportNavigateUp()
                "add" -> arg.split(":").let { stub.add(it[0], it[1].toDouble(), it[2].toDouble(), it[3].toDouble(), it[4]) }
                "drop" -> stub.dropStreams()
            }
            // host runs before the wait, so any screen or service the action starts exists before
            // fetch or stream results are awaited.
            host(action)
            // Waits for a fetch or the stream, when the action starts one.
            awaitMain(3_000) { row(0) != firstRow || snackbars().any { it !in shown } }
            // host runs again to handle anything the awaited work started.
            host(action)
            show(action)
        }
        service?.destroy()
        stub.stop()
    }

    // Initialized after main, by declaration order, since it reads main's views.
    private val list = main.findViewById<RecyclerView>(R.id.listQuakes)

    // Gives an empty string for positions past the end, so an empty list still compares.
    private fun row(n: Int) = if (n < (list.adapter?.itemCount ?: 0)) rowText(list, n) else ""

    // Pairs each screen with its snackbar text, so the same text on two screens counts as two
    // entries.
    private fun snackbars() = listOfNotNull(main, settingsScreen).mapNotNull { snackbarText(it)?.let { text -> it to text } }

    /** What Android does for the app: opens started activities, runs the service, asks the user. */
    private fun host(action: String) {
        // A 200 ms wait first lets pending main-thread work queue its start requests.
        awaitMain(200) { false }
        for (activity in listOfNotNull(main, settingsScreen)) {
            while (true) {
                // Drains every queued activity start, not just one.
                val intent = shadowOf(activity).nextStartedActivity ?: break
                when {
                    intent.component?.className == SettingsActivity::class.java.name -> {
                        settingsScreen = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
                        println("[$action] opened the settings screen")
                    }
                    // A permission request: answered below.
                    intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" -> Unit
                    else -> println("[$action] opened: ${intent.action} ${intent.data ?: intent.extras?.keySet()?.joinToString()}")
                }
            }
        }
        for (activity in listOfNotNull(main, settingsScreen)) {
            val request = shadowOf(activity).lastRequestedPermission
            // shown.add returns false for a request already answered, so each request is answered
            // once.
            if (request != null && shown.add(request)) {
                // Grants unless the grant property is exactly false.
                val grant = System.getProperty("grant") != "false"
                println("[$action] permission asked: ${request.requestedPermissions.joinToString()} -> ${if (grant) "granted" else "denied"}")
                // Grants in the shadow before the callback, so the activity's checks see the
                // permission.
                if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
                val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            }
        }
        // Drops a finishing settings screen so that later actions and output use the main screen
        // only.
        if (settingsScreen?.isFinishing == true) settingsScreen = null.also { println("[$action] settings closed") }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Creates the service on the first start only; later starts reuse the controller, as
            // they would reach a service that is already running.
            val controller = service ?: Robolectric.buildService(AlertStreamService::class.java, intent).create()
                .also { println("[$action] service started") }
            // Each start intent becomes a start command, so update-filter intents reach
            // onStartCommand.
            service = controller.withIntent(intent).startCommand(0, 0)
        }
        // A stop request destroys the service and clears the controller, so the next start creates
        // it anew.
        if (shadowOf(app).nextStoppedService != null) {
            service?.destroy()?.also { println("[$action] service stopped") }
            service = null
        }
    }

    private fun show(action: String) {
        // One summary line: title, area, magnitude and alert switch.
        println("[$action] title: ${main.title} | ${main.findViewById<TextView>(R.id.textArea).text}" +
            " | magnitude ${main.findViewById<TextView>(R.id.textMagnitudeValue).text}" +
            " | alerts ${if (main.findViewById<SwitchMaterial>(R.id.switchAlerts).isChecked) "on" else "off"}")
        for (n in 0 until (list.adapter?.itemCount ?: 0)) println("  ${row(n)}")
        settingsScreen?.let {
            val style = it.findViewById<RadioGroup>(R.id.groupAlertStyle).checkedRadioButtonId
            val line = "settings screen: ${it.title} | style ${app.resources.getResourceEntryName(style)}" +
                " | ${it.findViewById<TextView>(R.id.textVersion).text}"
            // Prints the settings summary only when it differs from every line already printed.
            if (shown.add(line)) println("[$action] $line")
        }
        snackbars().filter { shown.add(it) }.forEach { println("[$action] snackbar: ${it.second}") }
        // Only the newest toast is checked, and shown keeps it from printing twice.
        ShadowToast.getLatestToast()?.takeIf { shown.add(it) }?.let { println("[$action] toast: ${ShadowToast.getTextOfLatestToast()}") }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            // Each notification is printed by channel, title and text, and repeats of a line are
            // skipped.
            val line = "${n.channelId}: ${n.extras.getCharSequence("android.title")} — ${n.extras.getCharSequence("android.text")}"
            if (shown.add(line)) println("[$action] notification $line")
        }
    }
}
