package com.renrorex.stubs

import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-ins, on one loopback MockWebServer, for the app's outside servers: the USGS and EMSC FDSN
 * event queries, Nominatim search, the FUNVISIS relay and the EMSC real-time WebSocket stream.
 * Each answer is computed from the request over catalogue.tsv (times in minutes before now) and
 * gazetteer.tsv; [add] puts an event into the catalogue and pushes it to every open stream.
 * Starting it points the settings renrorex.*.url and renrorex.emsc.stream at it.
 */
class StubServers(dir: File = File("stubs")) : Dispatcher() {

    class Event(
        val id: String, val magnitude: Double?, val latitude: Double, val longitude: Double,
        val depthKm: Double, val timeMillis: Long, val networks: Set<String>, val place: String,
    )

    private val events = CopyOnWriteArrayList<Event>()
    private val places = rows(File(dir, "gazetteer.tsv"))
    private val streams = CopyOnWriteArrayList<WebSocket>()
    private val server = MockWebServer()

    init {
        val now = System.currentTimeMillis()
        for (c in rows(File(dir, "catalogue.tsv"))) {
            events += Event(c[0], c[2].toDoubleOrNull(), c[3].toDouble(), c[4].toDouble(), c[5].toDouble(),
                now - c[1].toLong() * 60_000, c[6].split(",").toSet(), c[7])
        }
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
        for (name in listOf("usgs", "emsc", "nominatim", "relay")) System.setProperty("renrorex.$name.url", url("/$name"))
        System.setProperty("renrorex.emsc.stream", url("/stream").replaceFirst("http", "ws"))
    }

    fun url(path: String) = server.url(path).toString()

    /** Adds an event reported now, or replaces the one with the same id; open streams get it as create or update. */
    fun add(id: String, magnitude: Double, latitude: Double, longitude: Double, place: String,
            networks: Set<String> = setOf("USGS", "EMSC")) {
        val event = Event(id, magnitude, latitude, longitude, 10.0, System.currentTimeMillis(), networks, place)
        val action = if (events.removeIf { it.id == id }) "update" else "create"
        events += event
        if ("EMSC" in networks) {
            val message = JSONObject().put("action", action).put("data", emscFeature(event)).toString()
            streams.forEach { it.send(message) }
        }
    }

    /** Closes every open stream connection, as a server going away would. */
    fun dropStreams() = streams.forEach { it.close(1001, "going away") }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = when (url.encodedPath) {
            "/usgs" -> JSONObject().put("type", "FeatureCollection").put("features", JSONArray(query(request, "USGS").map(::usgsFeature)))
            "/emsc" -> JSONObject().put("type", "FeatureCollection").put("features", JSONArray(query(request, "EMSC").map(::emscFeature)))
            "/relay" -> JSONArray(events.filter { "FUNVISIS" in it.networks && it.magnitude != null }.map {
                val (time, lat, lon) = seen(it, "FUNVISIS")
                JSONObject().put("id", "fv-${it.id}").put("magnitude", it.magnitude).put("place", it.place).put("timeMillis", time)
                    .put("latitude", lat).put("longitude", lon).put("depthKm", it.depthKm).put("url", "https://www.funvisis.gob.ve/")
            })
            "/nominatim" -> JSONArray(places.filter { it[0].contains(url.queryParameter("q").orEmpty(), ignoreCase = true) }
                .take(url.queryParameter("limit")?.toInt() ?: 10)
                .map { JSONObject().put("display_name", it[0]).put("boundingbox", JSONArray(it.subList(1, 5))) })
            "/stream" -> return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { streams += webSocket }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { streams -= webSocket }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { streams -= webSocket }
            })
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    /** The FDSN query: the network's events since starttime, at or above minmagnitude (unknown ones pass), in the box, newest first. */
    private fun query(request: RecordedRequest, network: String): List<Event> {
        val url = request.requestUrl!!
        fun param(name: String) = url.queryParameter(name)!!.toDouble()
        val start = Instant.parse(url.queryParameter("starttime")).toEpochMilli()
        val (minLon, maxLon) = param("minlongitude") to param("maxlongitude")
        return events.filter { e ->
            network in e.networks && e.timeMillis >= start && (e.magnitude ?: 99.0) >= param("minmagnitude") &&
                e.latitude in param("minlatitude")..param("maxlatitude") &&
                (e.longitude in minLon..maxLon || e.longitude + 360 in minLon..maxLon)
        }.sortedByDescending { it.timeMillis }.take(param("limit").toInt())
    }

    private fun usgsFeature(e: Event) = JSONObject().put("type", "Feature").put("id", "us-${e.id}")
        .put("properties", JSONObject().put("mag", e.magnitude ?: JSONObject.NULL).put("place", e.place).put("time", e.timeMillis)
            .put("url", "https://earthquake.usgs.gov/earthquakes/eventpage/us-${e.id}"))
        .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray(listOf(e.longitude, e.latitude, e.depthKm))))

    private fun emscFeature(e: Event): JSONObject {
        val (time, lat, lon) = seen(e, "EMSC")
        return JSONObject().put("type", "Feature").put("id", "em-${e.id}")
            .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray(listOf(lon, lat, -e.depthKm))))
            .put("properties", JSONObject().put("unid", "em-${e.id}").put("time", Instant.ofEpochMilli(time).toString())
                .put("lat", lat).put("lon", lon).put("depth", e.depthKm).put("mag", e.magnitude ?: JSONObject.NULL)
                .put("magtype", "mb").put("flynn_region", e.place.uppercase()).put("auth", "EMSC"))
    }

    /** Each network sees an event a little later and elsewhere than USGS, within the app's merge thresholds. */
    private fun seen(e: Event, network: String): Triple<Long, Double, Double> {
        val k = if (network == "EMSC") 1 else 2
        return Triple(e.timeMillis + k * 20_000, e.latitude + k * 0.05, e.longitude)
    }

    private fun rows(file: File) = file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("\t") }
}
