/*
 * Drives MainActivity under Robolectric against local stub servers that answer every quake source
 * and the place search. launch waits until the first fetch replaces the app name in the title.
 * down points chosen sources at an unserved path for the length of a block and restores them even
 * if the block throws. Tests read the screen through rowText, snackbarText and the map's overlays,
 * and check what the activity started through Robolectric shadows.
 */
package com.renrorex.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.renrorex.stubs.StubServers
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var stub: StubServers

    @Before fun setUp() { stub = StubServers() }
    @After fun tearDown() = stub.stop()

    /**
     * With fetch set, blocks until the title no longer reads as the app name, which is how a
     * completed first fetch shows.
     */
    private fun launch(fetch: Boolean = true) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        if (fetch) awaitMain { it.title != it.getString(R.string.app_name) }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Binds every adapter position through rowText, so it returns all rows, not just those laid
     * out on screen.
     */
    private fun MainActivity.rows() = findViewById<RecyclerView>(R.id.listQuakes).let { list -> (0 until list.adapter!!.itemCount).map { rowText(list, it) } }
    private fun MainActivity.search(query: String) {
        findViewById<EditText>(R.id.inputSearch).setText(query)
        findViewById<ImageButton>(R.id.buttonSearch).performClick()
    }

    /** Points the named sources at a path the stand-in does not serve. */
    private fun down(vararg names: String, block: () -> Unit) {
        // Each source's address is a system property named renrorex.<name>.url; the finally block
        // puts back the stub path /<name>.
        names.forEach { System.setProperty("renrorex.$it.url", stub.url("/down")) }
        try { block() } finally { names.forEach { System.setProperty("renrorex.$it.url", stub.url("/$it")) } }
    }

    @Test fun mainScreenOpensAndWelcomesOnlyOnce() {
        val main = launch(fetch = false)
        assertTrue(main.supportActionBar != null)
        assertEquals("Watched area: Whole world", main.text(R.id.textArea))
        assertEquals("4.5+", main.text(R.id.textMagnitudeValue))
        assertTrue(main.findViewById<MapView>(R.id.map).overlays[0] is Polygon)
        val welcome = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, welcome.component!!.className)
        assertTrue(welcome.getBooleanExtra(SettingsActivity.EXTRA_WELCOME, false))
        // A second launch starts no activity, so the welcome screen appears only on the first
        // launch.
        assertNull(shadowOf(launch(fetch = false)).nextStartedActivity)
    }

    @Test fun listsMergedQuakesNewestFirstAndRefreshes() {
        val main = launch()
        val rows = main.rows()
        assertEquals("${rows.size} earthquakes", main.title)
        assertEquals(rows.size, main.findViewById<MapView>(R.id.map).overlays.count { it is Marker })
        // Reported by USGS and EMSC: one row, USGS's; Greek quakes 2 min apart both stay.
        assertTrue(rows[0], rows[0].startsWith("6.1 | Off the east coast of Honshu, Japan | 45 minutes ago · 30.0 km deep · USGS"))
        // One Honshu row only: the USGS and EMSC reports of one quake merge into the USGS row.
        assertEquals(1, rows.count { "HONSHU" in it.uppercase() })
        assertTrue(rows.any { "ATTICA" in it } && rows.any { "Southern Greece" in it })
        assertFalse(rows.any { "no magnitude" in it || "Guinea" in it || "Alaska" in it })
        // Newest-first order puts the Eastern Turkey quake last.
        assertTrue(rows.last(), "EASTERN TURKEY" in rows.last())

        stub.add("new1", 5.0, 35.6, 139.8, "Tokyo Bay")
        // The refresh refetches and picks up the quake just added to the stub, which is the newest
        // and so comes first.
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        awaitMain { "Tokyo Bay" in main.rows()[0] }
        assertEquals("${rows.size + 1} earthquakes", main.title)
    }

    /**
     * With usgs, emsc and relay all down, the fetch fails as a whole and a network-error snackbar
     * shows.
     */
    @Test fun allSourcesFailingShowsNetworkError() = down("usgs", "emsc", "relay") {
        val main = launch(fetch = false)
        awaitMain { snackbarText(main) != null }
        assertTrue(snackbarText(main)!!.startsWith("Network error: "))
    }

    @Test fun searchSavesOutlinesAndRefetchesTheArea() {
        val main = launch()
        main.search("chile")
        awaitMain { main.title == "1 earthquake" }
        assertEquals("Watched area: Chile", main.text(R.id.textArea))
        assertEquals("Chile", Settings(app).area.name)
        assertEquals(-75.7, Settings(app).area.minLon, 1e-4)
        assertTrue(main.rows().single().contains("Valparaiso, Chile"))
        val map = main.findViewById<MapView>(R.id.map)
        // The first overlay is the area outline, and its northernmost point must match the top of
        // the saved box.
        assertEquals(-17.5, (map.overlays[0] as Polygon).actualPoints.maxOf { it.latitude }, 0.01)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the zoom is animated
        assertEquals(-36.75, map.mapCenter.latitude, 3.0)
        assertEquals(-71.05, map.mapCenter.longitude, 1.0)
    }

    @Test fun aNewAreaDropsTheFetchStillRunning() {
        // USGS answers the whole world's query only once Chile's quakes are shown.
        val chileShown = CountDownLatch(1)
        val slow = MockWebServer()
        slow.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = stub.dispatch(request).also {
                // A minlatitude of -85.0 marks the whole world's query; its answer is held until
                // Chile's rows show, so it arrives after the newer query.
                if (request.requestUrl!!.queryParameter("minlatitude") == "-85.0") chileShown.await(10, TimeUnit.SECONDS)
            }
        }
        // Only USGS goes through the slow server, and its dispatcher forwards every request to the
        // stub.
        System.setProperty("renrorex.usgs.url", slow.url("/usgs").toString())
        val main = launch(fetch = false)
        main.search("chile")
        awaitMain { main.title == "1 earthquake" }
        chileShown.countDown()
        // Gives the late whole-world answer 1.5 s to overwrite the title or raise an error;
        // neither may happen.
        awaitMain(1_500) { main.title != "1 earthquake" || snackbarText(main) != null }
        assertEquals("1 earthquake", main.title)
        assertNull(snackbarText(main))
        slow.shutdown()
    }

    @Test fun searchEmptyNotFoundAndFailing() {
        val main = launch()
        // A blank query searches nothing, so no snackbar shows after 300 ms.
        main.search("   ")
        awaitMain(300) { false }
        assertNull(snackbarText(main))
        main.search("Atlantis")
        awaitMain { snackbarText(main) != null }
        assertEquals("Area not found", snackbarText(main))
        down("nominatim") {
            main.search("Chile")
            // Waits until the snackbar text differs from the previous message.
            awaitMain { snackbarText(main) != "Area not found" }
            assertTrue(snackbarText(main)!!.startsWith("Network error: "))
        }
        // Searches that fail or find nothing leave the saved area unchanged.
        assertEquals("Watched area: Whole world", main.text(R.id.textArea))
    }

    @Test fun mapViewBecomesTheArea() {
        val main = launch()
        main.findViewById<MaterialButton>(R.id.buttonUseMapView).performClick()
        val box = main.findViewById<MapView>(R.id.map).boundingBox
        val area = Settings(app).area
        assertEquals("Watched area: Map view", main.text(R.id.textArea))
        assertEquals(box.latNorth, area.maxLat, 0.001)
        assertEquals(box.lonWest, area.minLon, 0.001)
    }

    @Test fun magnitudeSliderSavesAndRefetchesOnRelease() {
        // Created first so that isRunning is true, which lets updateFilter send its intent.
        val service = Robolectric.buildService(AlertStreamService::class.java).create()
        Settings(app).alertsEnabled = true
        val main = launch()
        // The press and release of the touch trigger the save and the refetch.
        touchSlider(main.findViewById(R.id.sliderMagnitude), 6.0f)
        assertEquals("6.0+", main.text(R.id.textMagnitudeValue))
        assertEquals(6.0, Settings(app).minMagnitude, 0.0)
        awaitMain { main.title == "2 earthquakes" }
        assertTrue(main.rows().all { it.substringBefore(" ").toDouble() >= 6.0 })
        // The slider change tells the running service to reload its filter.
        assertEquals("com.renrorex.app.UPDATE_FILTER", shadowOf(app).nextStartedService.action)
        service.destroy()
    }

    @Test fun alertsSwitchStartsServiceAsksPermissionsAndStops() {
        val main = launch(fetch = false)
        shadowOf(main).nextStartedActivity // the welcome screen
        main.findViewById<SwitchMaterial>(R.id.switchAlerts).isChecked = true
        assertEquals(AlertStreamService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Switching alerts on asks for the notification permission; the denial is answered by hand
        // below.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Even after the denial, the request for exemption from battery optimization follows.
        val battery = shadowOf(main).nextStartedActivity
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.action)

        main.findViewById<SwitchMaterial>(R.id.switchAlerts).isChecked = false
        assertEquals(AlertStreamService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        main.findViewById<SwitchMaterial>(R.id.switchAlerts).isChecked = true
        launch(fetch = false) // alerts left on: the next launch resumes the service
        // Two starts are queued: one from the second switch-on and one from the launch. The first
        // start was already taken off the queue above.
        assertEquals(2, generateSequence { shadowOf(app).nextStartedService }.count())
    }

    @Test fun tappingARowOpensTheQuakePage() {
        val main = launch()
        rowView(main.findViewById(R.id.listQuakes), 0).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Row 0, the newest, opens its event page through ACTION_VIEW.
        assertEquals("https://earthquake.usgs.gov/earthquakes/eventpage/us-jp1", opened.dataString)
    }
}
