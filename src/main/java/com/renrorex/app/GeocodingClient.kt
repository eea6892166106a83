/*
 * Looks up a free-text place through a Nominatim-style search endpoint and turns the first hit's
 * bounding box into an Area. One shared OkHttpClient serves every call, and search runs the
 * blocking request on the IO dispatcher, so it must be called from a coroutine. A non-2xx reply
 * throws IOException, while an empty body or empty result array yields null.
 */
package com.renrorex.app

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray

/**
 * Looks up an area on OpenStreetMap Nominatim and returns its bounding box.
 */
object GeocodingClient {
    /**
     * Reused by every search so connections are pooled; connecting may take up to 15 s and each
     * read up to 20 s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Returns the first match as an [Area], or null if nothing was found. */
    suspend fun search(query: String): Area? = withContext(Dispatchers.IO) {
        // The system property, when set, replaces the default endpoint; limit=1 asks the service
        // for only its best match.
        val url = System.getProperty("renrorex.nominatim.url", "https://nominatim.openstreetmap.org/search").toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("format", "json")
            .addQueryParameter("limit", "1")
            .build()

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "RenroRex/1.0 (Android earthquake monitor)")
            .build()

        // use closes the response on every path, including the early returns and the throw.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Geocoding failed: HTTP ${response.code}")
            val body = response.body?.string() ?: return@withContext null
            val results = JSONArray(body)
            if (results.length() == 0) return@withContext null

            val hit = results.getJSONObject(0)
            // The coordinates arrive as strings, so each is parsed; a missing array or non-numeric
            // entry throws rather than returning null.
            val bbox = hit.getJSONArray("boundingbox") // [minLat, maxLat, minLon, maxLon]
            // The name keeps the text before the first comma, e.g. "Tokyo, Japan" gives "Tokyo",
            // falling back to the query when that is blank.
            Area(
                name = hit.optString("display_name", query).substringBefore(",").ifBlank { query },
                minLat = bbox.getString(0).toDouble(),
                maxLat = bbox.getString(1).toDouble(),
                minLon = bbox.getString(2).toDouble(),
                maxLon = bbox.getString(3).toDouble(),
            )
        }
    }
}
