/*
 * Shows recent earthquakes inside a user-chosen rectangle, both as markers on an osmdroid map and
 * as a RecyclerView list, with controls to pick the area, set a minimum magnitude and switch
 * background alerts on or off. Settings holds the shared state. Each control writes its value
 * there, and refresh() reads the area and magnitude back to fetch the last seven days of quakes
 * through QuakeSources. When alerts are on, area and magnitude changes also call
 * AlertStreamService.updateFilter, so the background service watches with the same filter.
 * refresh() tracks a single job and cancels the previous one, so only the newest fetch fills the
 * list, markers and title.
 */
package com.renrorex.app

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

class MainActivity : AppCompatActivity() {

    /**
     * Persistent store read by the setup methods, so it must be assigned in onCreate before any of
     * them run.
     */
    private lateinit var settings: Settings

    private lateinit var map: MapView
    private lateinit var areaLabel: TextView
    private lateinit var magnitudeLabel: TextView
    private lateinit var alertSwitch: SwitchMaterial

    private val adapter = QuakeAdapter()
    /**
     * Markers currently on the map, kept separately so they can be removed without touching the
     * area outline or other overlays.
     */
    private val quakeMarkers = mutableListOf<Marker>()
    private var areaOutline: Polygon? = null
    private var refreshJob: Job? = null

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started. Whether or not permission was granted, the callback goes on
     * to the battery prompt, so the two system dialogs appear one after the other rather than at
     * once.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) Snackbar.make(
                map,
                R.string.notifications_denied,
                Snackbar.LENGTH_LONG,
            ).show()
            requestBatteryExemption()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)

        // osmdroid: set the user agent before any map tiles are requested.
        Configuration.getInstance().apply {
            load(applicationContext, getSharedPreferences("osmdroid", MODE_PRIVATE))
            userAgentValue = packageName
        }

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        applyEdgeToEdgeInsets(findViewById(R.id.root), findViewById(R.id.toolbar))

        map = findViewById(R.id.map)
        areaLabel = findViewById(R.id.textArea)
        magnitudeLabel = findViewById(R.id.textMagnitudeValue)
        alertSwitch = findViewById(R.id.switchAlerts)

        // Order matters: these use the views looked up just above.
        setUpMap()
        setUpControls()
        setUpList()

        Notifier.ensureChannel(this)

        // Resume watching for new quakes if the user left alerts on.
        if (settings.alertsEnabled && !AlertStreamService.isRunning) {
            AlertStreamService.start(this)
        }
        // First launch: open the settings screen with the welcome flag.
        if (!settings.welcomeShown) {
            settings.welcomeShown = true
            startActivity(
                android.content.Intent(this, SettingsActivity::class.java)
                    .putExtra(SettingsActivity.EXTRA_WELCOME, true),
            )
        }
        // Initial fetch for the saved area and magnitude.
        refresh()
    }

    // ---------- map setup ----------

    private fun setUpMap() {
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.setMinZoomLevel(2.0)
        map.controller.setZoom(3.0)
        val area = settings.area
        // Latitude is a plain midpoint, but longitude goes through BoundingBox.getCenterLongitude,
        // which allows for west > east. For minLon 170 and maxLon -170, a plain average gives 0,
        // on the wrong side of the globe.
        map.controller.setCenter(
            GeoPoint((area.minLat + area.maxLat) / 2.0, BoundingBox.getCenterLongitude(area.minLon, area.maxLon)),
        )
        drawAreaOutline(area)
    }

    private fun drawAreaOutline(area: Area) {
        // Drops the previous outline so at most one is on the map.
        areaOutline?.let { map.overlays.remove(it) }
        // An area crossing the antimeridian is drawn eastwards past 180°.
        var east = area.maxLon
        // Example: minLon 170 and maxLon -170 give east = 190, so the rectangle spans 170..190
        // instead of stretching the long way around the world.
        if (area.maxLon < area.minLon) east += 360.0
        val outline = Polygon(map).apply {
            points = listOf(
                GeoPoint(area.maxLat, area.minLon),
                GeoPoint(area.maxLat, east),
                GeoPoint(area.minLat, east),
                GeoPoint(area.minLat, area.minLon),
            )
            outlinePaint.color = getColor(R.color.area_outline)
            outlinePaint.strokeWidth = 4f
            fillPaint.color = getColor(R.color.area_fill)
            // Returning false reports the tap as unhandled, replacing the polygon's default click
            // handling and letting the tap reach other overlays.
            setOnClickListener { _, _, _ -> false }
        }
        areaOutline = outline
        // Index 0 draws the outline beneath quake markers, which are appended later.
        map.overlays.add(0, outline)
        map.invalidate()
    }

    // ---------- controls ----------

    private fun setUpControls() {
        val searchInput = findViewById<EditText>(R.id.inputSearch)
        findViewById<ImageButton>(R.id.buttonSearch).setOnClickListener {
            // Blank or whitespace-only queries do nothing.
            val query = searchInput.text.toString().trim()
            if (query.isNotEmpty()) {
                hideKeyboard(searchInput)
                searchArea(query)
            }
        }
        findViewById<MaterialButton>(R.id.buttonUseMapView).setOnClickListener {
            // The visible box becomes the area as-is, so no zoom is needed. When the view crosses
            // the antimeridian, lonWest exceeds lonEast, which drawAreaOutline handles.
            val box = map.boundingBox
            applyArea(
                Area(
                    name = getString(R.string.custom_map_area),
                    minLat = box.latSouth,
                    maxLat = box.latNorth,
                    minLon = box.lonWest,
                    maxLon = box.lonEast,
                ),
                zoomToArea = false,
            )
        }

        val magnitudeSlider = findViewById<Slider>(R.id.sliderMagnitude)
        magnitudeSlider.value = settings.minMagnitude.toFloat()
        updateMagnitudeLabel(settings.minMagnitude)
        // While dragging, only the label changes. The saved value, the service filter and the
        // fetch wait for the touch to end, so a drag does not start one fetch per step.
        magnitudeSlider.addOnChangeListener { _, value, _ ->
            updateMagnitudeLabel(value.toDouble())
        }
        magnitudeSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) = Unit
            override fun onStopTrackingTouch(slider: Slider) {
                settings.minMagnitude = slider.value.toDouble()
                if (settings.alertsEnabled) AlertStreamService.updateFilter(this@MainActivity)
                refresh()
            }
        })

        // Restored before the listener is attached, so setting it does not start or stop the
        // service.
        alertSwitch.isChecked = settings.alertsEnabled
        alertSwitch.setOnCheckedChangeListener { _, enable ->
            settings.alertsEnabled = enable
            if (enable) {
                // The service starts before any permission check. The permission request then
                // leads to the battery prompt through the callback registered above.
                AlertStreamService.start(this)
                if (!Notifier.canNotify(this)) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    requestBatteryExemption()
                }
                Snackbar.make(map, R.string.alerts_enabled_hint, Snackbar.LENGTH_LONG).show()
            } else {
                AlertStreamService.stop(this)
            }
        }

        // Initial label for the saved area.
        areaLabel.text = getString(R.string.watched_area, settings.area.name)
    }

    private fun setUpList() {
        val list = findViewById<RecyclerView>(R.id.listQuakes)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    // ---------- area selection ----------

    private fun searchArea(query: String) {
        // Tied to the activity's lifecycle scope, so the search stops if the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                val area = GeocodingClient.search(query)
                if (area == null) {
                    Snackbar.make(map, R.string.area_not_found, Snackbar.LENGTH_LONG).show()
                } else {
                    applyArea(area, zoomToArea = true)
                }
            } catch (e: Exception) {
                Snackbar.make(
                    map,
                    getString(R.string.error_network, e.message.orEmpty()),
                    Snackbar.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Saves the area first because refresh() reads it from settings.
     */
    private fun applyArea(area: Area, zoomToArea: Boolean) {
        settings.area = area
        if (settings.alertsEnabled) AlertStreamService.updateFilter(this)
        areaLabel.text = getString(R.string.watched_area, area.name)
        // Clears the old area's list and markers right away so they are not shown while the new
        // fetch runs.
        adapter.submit(emptyList())
        quakeMarkers.forEach { map.overlays.remove(it) }
        quakeMarkers.clear()
        // Resets the title, which otherwise would still show the old area's count.
        title = getString(R.string.app_name)
        drawAreaOutline(area)
        if (zoomToArea) {
            // Arguments are north, east, south, west; the trailing 48 is the padding in pixels
            // around the box.
            map.zoomToBoundingBox(BoundingBox(area.maxLat, area.maxLon, area.minLat, area.minLon), true, 48)
        }
        refresh()
    }

    private fun updateMagnitudeLabel(value: Double) {
        // Locale.US keeps a decimal point on every device locale, so 4.5 shows as "4.5+".
        magnitudeLabel.text = String.format(Locale.US, "%.1f+", value)
    }

    // ---------- data ----------

    private fun refresh() {
        // A fetch still running for the old area or magnitude is cancelled so it can't finish last.
        refreshJob?.cancel()
        // Area and magnitude are read when the coroutine starts, so the fetch uses the values
        // saved just before refresh() was called.
        refreshJob = lifecycleScope.launch {
            try {
                val area = settings.area
                val minMagnitude = settings.minMagnitude
                // Seven days back from now in epoch milliseconds, that is now minus 604,800,000.
                val since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
                val quakes = QuakeSources.fetchAll(area, minMagnitude, since)
                adapter.submit(quakes)
                showQuakeMarkers(quakes)
                // The count is passed both to choose the plural form and as the format argument.
                title = resources.getQuantityString(
                    R.plurals.title_with_count,
                    quakes.size,
                    quakes.size,
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer refresh ends quietly instead of showing
                // a network-error snackbar.
                throw e
            } catch (e: Exception) {
                Snackbar.make(
                    map,
                    getString(R.string.error_network, e.message.orEmpty()),
                    Snackbar.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun showQuakeMarkers(quakes: List<Earthquake>) {
        // Replaces rather than adds, so repeated refreshes do not pile up markers.
        quakeMarkers.forEach { map.overlays.remove(it) }
        quakeMarkers.clear()
        for (quake in quakes) {
            val marker = Marker(map).apply {
                position = GeoPoint(quake.latitude, quake.longitude)
                // Anchors the icon's bottom tip on the epicentre.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                // Magnitude 4.56 at "Near X" gives the title "M4.6 — Near X".
                title = "M${String.format(Locale.US, "%.1f", quake.magnitude)} — ${quake.place}"
                snippet = getString(R.string.marker_depth, quake.depthKm)
            }
            quakeMarkers.add(marker)
            map.overlays.add(marker)
        }
        map.invalidate()
    }

    // ---------- misc ----------

    private fun requestBatteryExemption() {
        val pm = getSystemService(PowerManager::class.java)
        // Asks only when the app is not already exempt. runCatching discards a failed start, for
        // example when no activity handles the intent.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            runCatching {
                startActivity(
                    android.content.Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"),
                    ),
                )
            }
        }
    }

    private fun hideKeyboard(view: EditText) {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_refresh -> {
            // Manual refresh re-reads the current settings.
            refresh()
            true
        }
        R.id.action_settings -> {
            startActivity(android.content.Intent(this, SettingsActivity::class.java))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // osmdroid's MapView needs the activity's resume and pause forwarded to it.
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }
}
