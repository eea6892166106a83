/*
 * Fetches earthquake events and turns them into Earthquake objects. fdsnQuery builds the query
 * URL, which is shared with EmscClient. A blocking OkHttp call then runs on the IO dispatcher, and
 * the GeoJSON body is parsed feature by feature. The single http client is kept internal, so it is
 * shared beyond this object.
 */
package com.renrorex.app

import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches earthquake events from the USGS FDSN Event Web Service and parses the
 * GeoJSON response.
 */
object UsgsClient {

    private const val ENDPOINT = "https://earthquake.usgs.gov/fdsnws/event/1/query"

    /**
     * One client is reused for every request, so its connection pool is reused too. A connection
     * may take 20 s, and each read may wait 30 s.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Queries USGS for events inside [area], with magnitude >= [minMagnitude],
     * starting at [startTimeMillis]. Returns events newest-first.
     */
    suspend fun fetchQuakes(
        area: Area,
        minMagnitude: Double,
        startTimeMillis: Long,
        limit: Int = 200
    ): List<Earthquake> = withContext(Dispatchers.IO) {
        // The system property renrorex.usgs.url, when set, replaces ENDPOINT as the base URL.
        val url = fdsnQuery(System.getProperty("renrorex.usgs.url", ENDPOINT), "geojson", area, minMagnitude, startTimeMillis, limit)

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "RenroRex/1.0 (Android earthquake monitor)")
            .build()

        // use() closes the response on every path. A non-2xx status or a null body throws
        // IOException, and a malformed body throws JSONException, out to the caller.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("USGS request failed: HTTP ${response.code}")
            val body = response.body?.string() ?: throw IOException("Empty USGS response")
            parseFeatureCollection(body)
        }
    }

    /** The FDSN event query, which EmscClient sends too: the same parameters in another [format]. */
    internal fun fdsnQuery(
        endpoint: String,
        format: String,
        area: Area,
        minMagnitude: Double,
        startTimeMillis: Long,
        limit: Int
    ): HttpUrl {
        // Instant.toString yields an ISO-8601 UTC timestamp ending in Z.
        val isoStart = Instant.ofEpochMilli(startTimeMillis).toString()
        // A box crossing the date line has maxLon < minLon; add 360 so the
        // longitude range sent to the service is continuous.
        val maxLon = if (area.maxLon < area.minLon) area.maxLon + 360.0 else area.maxLon

        // Worked example: for minLon 170 and maxLon -170, the service receives a longitude range
        // of 170..190.
        return endpoint.toHttpUrl().newBuilder()
            .addQueryParameter("format", format)
            .addQueryParameter("orderby", "time")
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("starttime", isoStart)
            .addQueryParameter("minmagnitude", minMagnitude.toString())
            .addQueryParameter("minlatitude", area.minLat.toString())
            .addQueryParameter("maxlatitude", area.maxLat.toString())
            .addQueryParameter("minlongitude", area.minLon.toString())
            .addQueryParameter("maxlongitude", maxLon.toString())
            .build()
    }

    /**
     * Newest-first order comes from orderby=time and is kept as is. A missing features array, id,
     * properties or geometry throws JSONException.
     */
    private fun parseFeatureCollection(json: String): List<Earthquake> {
        val root = JSONObject(json)
        val features = root.getJSONArray("features")
        val result = ArrayList<Earthquake>(features.length())

        for (i in 0 until features.length()) {
            val feature = features.getJSONObject(i)
            val props = feature.getJSONObject("properties")
            val coords = feature.getJSONObject("geometry").getJSONArray("coordinates")

            // GeoJSON coordinate order is [longitude, latitude, depth].
            val magnitude = props.optDouble("mag", Double.NaN)
            // Events without a magnitude are dropped, so the list can be shorter than the features
            // array.
            if (magnitude.isNaN()) continue

            // A missing time becomes 0 via optLong. A missing depth becomes 0.0 km.
            result.add(
                Earthquake(
                    id = feature.getString("id"),
                    magnitude = magnitude,
                    place = props.optString("place", "Unknown location"),
                    timeMillis = props.optLong("time"),
                    longitude = coords.getDouble(0),
                    latitude = coords.getDouble(1),
                    depthKm = if (coords.length() > 2) coords.optDouble(2, 0.0) else 0.0,
                    url = props.optString("url", "https://earthquake.usgs.gov/earthquakes/map/")
                )
            )
        }
        return result
    }
}
