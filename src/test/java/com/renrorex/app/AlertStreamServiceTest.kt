/*
 * Runs the alert service under Robolectric against the stub stream and checks, in one scenario:
 * filtering by area and magnitude, once-only alerts, a live filter change to a box across the
 * antimeridian, reconnection after the streams drop, and the isRunning flag.
 */
package com.renrorex.app

import android.app.NotificationManager
import android.os.Looper
import com.renrorex.stubs.StubServers
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertStreamServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * All notifications posted so far, read through the shadow notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private lateinit var stub: StubServers

    @Before fun setUp() { stub = StubServers() }
    @After fun tearDown() = stub.stop()

    private fun monitoring() = notifications.single { it.channelId == "monitoring" }.extras.getString("android.title")
    /**
     * Each alert's text cut before " at ", leaving the part the assertions compare with the
     * upper-cased place names.
     */
    private fun alerted() = notifications.filter { it.channelId != "monitoring" }.map { it.extras.getString("android.text")!!.substringBefore(" at ") }

    @Test fun notifiesEachNewQuakeInTheAreaOnceAndReconnects() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        Settings(app).area = Area("Japan", 24.0, 46.0, 122.9, 154.0)
        Settings(app).minMagnitude = 5.0
        val service = Robolectric.buildService(AlertStreamService::class.java).create()
        assertTrue(AlertStreamService.isRunning)
        awaitMain { monitoring() == "Earthquake alerts: connected" }

        stub.add("a1", 5.5, 35.0, 140.0, "Tokyo")
        stub.add("a1", 5.7, 35.0, 140.0, "Tokyo") // the same quake again, as an update
        stub.add("a2", 6.0, -33.0, -71.0, "Chile") // outside the area
        stub.add("a3", 4.9, 35.0, 140.0, "Small") // below the magnitude
        stub.add("a4", 5.0, 36.0, 141.0, "Sendai")
        awaitMain { alerted().size >= 2 }
        // Waits 300 ms more so that any late, wrong alert would show before the exact check.
        awaitMain(300) { false }
        assertEquals(listOf("SENDAI", "TOKYO"), alerted().sorted())

        // A new area, across the antimeridian, applies at once.
        Settings(app).area = Area("Fiji", -21.0, -12.4, 176.0, -178.0)
        AlertStreamService.updateFilter(app)
        // Robolectric does not deliver started services by itself, so the queued update intent is
        // handed to the controller directly.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        stub.add("a5", 5.2, -17.0, -179.0, "East of Fiji")
        awaitMain { alerted().size >= 3 }
        assertTrue("EAST OF FIJI" in alerted())

        stub.dropStreams()
        awaitMain { monitoring() == "Earthquake alerts: reconnecting" }
        // Advances the looper clock past the 10 s reconnect delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        awaitMain { monitoring() == "Earthquake alerts: connected" }
        stub.add("a6", 5.4, -18.0, 178.0, "Fiji")
        awaitMain { alerted().size >= 4 }
        // Stored keys carry the em- prefix on the ids; a2 and a3 were filtered out and never
        // recorded.
        assertEquals(setOf("a1", "a4", "a5", "a6").map { "em-$it" }.toSet(), Settings(app).getNotifiedKeys())

        service.destroy()
        assertFalse(AlertStreamService.isRunning)
    }
}
