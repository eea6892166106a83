package com.renrorex.app

/** A watched box. An area across the antimeridian has maxLon below minLon. */
data class Area(
    val name: String,
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double,
) {
    fun contains(latitude: Double, longitude: Double): Boolean =
        latitude in minLat..maxLat &&
            if (minLon <= maxLon) longitude in minLon..maxLon else longitude >= minLon || longitude <= maxLon
}

/** One earthquake as a network reports it; [source] names the network. */
data class Earthquake(
    val id: String,
    val magnitude: Double,
    val place: String,
    val timeMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val depthKm: Double,
    val url: String,
    val source: String = "USGS",
) {
    val detailsUrl get() = url
}
