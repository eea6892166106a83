package com.renrorex.app

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches earthquake events from the EMSC FDSN Event Web Service (seismicportal.eu) and parses its
 * GeoJSON. The real-time stream sends features of the same shape, so [parseFeature] serves both.
 */
object EmscClient {

    private const val ENDPOINT = "https://www.seismicportal.eu/fdsnws/event/1/query"
    private const val EVENT_PAGE = "https://www.seismicportal.eu/eventdetails.html?unid="

    /**
     * Queries EMSC for events inside [area], with magnitude >= [minMagnitude],
     * starting at [startTimeMillis]. Returns events newest-first.
     */
    suspend fun fetchQuakes(
        area: Area,
        minMagnitude: Double,
        startTimeMillis: Long,
        limit: Int = 200
    ): List<Earthquake> = withContext(Dispatchers.IO) {
        // The same FDSN query as UsgsClient's, a box across the date line included.
        val url = UsgsClient.fdsnQuery(System.getProperty("renrorex.emsc.url", ENDPOINT), "json", area, minMagnitude, startTimeMillis, limit)

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "RenroRex/1.0 (Android earthquake monitor)")
            .build()

        UsgsClient.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("EMSC request failed: HTTP ${response.code}")
            val body = response.body?.string() ?: throw IOException("Empty EMSC response")
            val features = JSONObject(body).getJSONArray("features")
            (0 until features.length()).mapNotNull { parseFeature(features.getJSONObject(it)) }
        }
    }

    /** One EMSC feature as an [Earthquake]; null when it has no magnitude. */
    fun parseFeature(feature: JSONObject): Earthquake? {
        val props = feature.getJSONObject("properties")
        val magnitude = props.optDouble("mag", Double.NaN)
        if (magnitude.isNaN()) return null
        val unid = props.optString("unid", feature.optString("id"))
        return Earthquake(
            id = unid,
            magnitude = magnitude,
            place = props.optString("flynn_region", "Unknown location"),
            timeMillis = Instant.parse(props.getString("time")).toEpochMilli(),
            latitude = props.getDouble("lat"),
            longitude = props.getDouble("lon"),
            depthKm = props.optDouble("depth", 0.0),
            url = EVENT_PAGE + unid,
            source = "EMSC",
        )
    }
}
