package com.renrorex.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/**
 * Fetches FUNVISIS events from the app's relay, whose address is the setting renrorex.relay.url
 * (no default: unset, the call fails and the other sources serve). The relay answers a JSON array
 * of recent events, each with id, magnitude, place, timeMillis, latitude, longitude, depthKm and
 * url; the area, magnitude and time filters are applied here.
 */
object FunvisisRelayClient {

    suspend fun fetchQuakes(
        area: Area,
        minMagnitude: Double,
        startTimeMillis: Long,
    ): List<Earthquake> = withContext(Dispatchers.IO) {
        val url = System.getProperty("renrorex.relay.url") ?: throw IOException("FUNVISIS relay address not set")
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "RenroRex/1.0 (Android earthquake monitor)")
            .build()

        UsgsClient.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("FUNVISIS relay failed: HTTP ${response.code}")
            val events = JSONArray(response.body?.string() ?: throw IOException("Empty FUNVISIS response"))
            (0 until events.length()).map { events.getJSONObject(it) }.map {
                Earthquake(
                    id = it.getString("id"),
                    magnitude = it.getDouble("magnitude"),
                    place = it.getString("place"),
                    timeMillis = it.getLong("timeMillis"),
                    latitude = it.getDouble("latitude"),
                    longitude = it.getDouble("longitude"),
                    depthKm = it.getDouble("depthKm"),
                    url = it.getString("url"),
                    source = "FUNVISIS",
                )
            }.filter {
                it.magnitude >= minMagnitude && it.timeMillis >= startTimeMillis && area.contains(it.latitude, it.longitude)
            }.sortedByDescending { it.timeMillis }
        }
    }
}
