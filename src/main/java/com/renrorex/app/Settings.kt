/*
 * Stores the app's preferences in the private SharedPreferences file "renrorex", with no cached
 * copy: each property reads the file on get and queues a write with apply on set. The alert area
 * is kept as five separate entries, and its doubles are narrowed to floats. A bounded set of
 * already-notified event ids sits beside the plain flags.
 */
package com.renrorex.app

import android.content.Context
import java.util.UUID

/**
 * Lightweight SharedPreferences-backed settings.
 */
class Settings(context: Context) {

    companion object {
        private const val KEY_AREA_NAME = "area_name"
        private const val KEY_MIN_LAT = "min_lat"
        private const val KEY_MAX_LAT = "max_lat"
        private const val KEY_MIN_LON = "min_lon"
        private const val KEY_MAX_LON = "max_lon"
        private const val KEY_MIN_MAG = "min_magnitude"
        private const val KEY_ALERTS = "alerts_enabled"
        private const val KEY_NOTIFIED = "notified_ids"
        private const val KEY_WELCOME_SHOWN = "welcome_shown"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_MON_HIDDEN = "monitoring_hidden"
        private const val KEY_ALERT_STYLE = "alert_style"

        const val ALERT_FULL = "full"
        const val ALERT_SOUND = "sound"
        const val ALERT_VIBRATE = "vibrate"
        const val ALERT_SILENT = "silent"

        const val DEFAULT_AREA_NAME = "Whole world"
    }

    /**
     * Every property and method shares this one file. apply() updates the in-memory copy at once,
     * so a read right after a set already sees the new value.
     */
    private val prefs = context.getSharedPreferences("renrorex", Context.MODE_PRIVATE)

    /**
     * With nothing stored, the area is the whole-world box: -85..85 latitude, -180..180 longitude.
     * Values round-trip through Float, so 35.123456789 comes back as about 35.12346.
     */
    var area: Area
        get() = Area(
            name = prefs.getString(KEY_AREA_NAME, DEFAULT_AREA_NAME) ?: DEFAULT_AREA_NAME,
            minLat = prefs.getFloat(KEY_MIN_LAT, -85f).toDouble(),
            maxLat = prefs.getFloat(KEY_MAX_LAT, 85f).toDouble(),
            minLon = prefs.getFloat(KEY_MIN_LON, -180f).toDouble(),
            maxLon = prefs.getFloat(KEY_MAX_LON, 180f).toDouble()
        )
        set(value) {
            // All five keys go through one editor, so a single apply persists the whole box
            // together.
            prefs.edit()
                .putString(KEY_AREA_NAME, value.name)
                .putFloat(KEY_MIN_LAT, value.minLat.toFloat())
                .putFloat(KEY_MAX_LAT, value.maxLat.toFloat())
                .putFloat(KEY_MIN_LON, value.minLon.toFloat())
                .putFloat(KEY_MAX_LON, value.maxLon.toFloat())
                .apply()
        }

    /** Minimum magnitude to notify about. Default 4.5. */
    var minMagnitude: Double
        get() = prefs.getFloat(KEY_MIN_MAG, 4.5f).toDouble()
        set(value) = prefs.edit().putFloat(KEY_MIN_MAG, value.toFloat()).apply()

    /**
     * Alerts stay off until something sets this to true.
     */
    var alertsEnabled: Boolean
        get() = prefs.getBoolean(KEY_ALERTS, false)
        set(value) = prefs.edit().putBoolean(KEY_ALERTS, value).apply()

    /** How alerts are presented; one of the ALERT_* values, default full. */
    var alertStyle: String
        get() = prefs.getString(KEY_ALERT_STYLE, ALERT_FULL) ?: ALERT_FULL
        set(value) = prefs.edit().putString(KEY_ALERT_STYLE, value).apply()

    var welcomeShown: Boolean
        get() = prefs.getBoolean(KEY_WELCOME_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_WELCOME_SHOWN, value).apply()

    /** Hide the persistent "monitoring active" notification. */
    var monitoringHidden: Boolean
        get() = prefs.getBoolean(KEY_MON_HIDDEN, false)
        set(value) = prefs.edit().putBoolean(KEY_MON_HIDDEN, value).apply()

    /** Random install id (a UUID, not derived from any hardware id). First read creates it. */
    val deviceId: String
        get() {
            // The first read generates and stores the id, and later reads return the same value
            // until the preferences are cleared.
            var id = prefs.getString(KEY_DEVICE_ID, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            }
            return id
        }

    /** IDs already notified so we don't double-alert across poll cycles. */
    fun getNotifiedKeys(): Set<String> = prefs.getStringSet(KEY_NOTIFIED, emptySet()) ?: emptySet()

    /**
     * Adds one id and caps the stored set at 300 entries. The new key is appended last in the
     * copied LinkedHashSet, so trimming never drops it. Re-adding an existing key leaves the size
     * unchanged.
     */
    fun addNotifiedKey(key: String) {
        // The copy is needed because the set returned by getStringSet must not be modified in
        // place.
        val current = getNotifiedKeys().toMutableSet()
        current.add(key)
        // Keep the set bounded so it never grows forever.
        val trimmed = current.toList().takeLast(300).toSet()
        prefs.edit().putStringSet(KEY_NOTIFIED, trimmed).apply()
    }
}
