/*
 * Queries three earthquake sources concurrently and merges their lists into one newest-first list
 * without near-duplicates. Each fetch is wrapped in a Result, so a failing source only contributes
 * an empty list. The call throws only when every source fails. Merging is pairwise: the list built
 * so far acts as primary for the next source.
 */
package com.renrorex.app

import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fragt mehrere Erdbebennetze parallel ab und führt die Ergebnisse zusammen.
 */
object QuakeSources {

    /**
     * Events closer than both of these limits count as the same quake; both comparisons are
     * strict.
     */
    private const val DUP_DISTANCE_KM = 100.0
    private const val DUP_TIME_MS = 90_000L

    suspend fun fetchAll(
        area: Area,
        minMagnitude: Double,
        startTimeMillis: Long,
        limit: Int = 200
    ): List<Earthquake> = coroutineScope {
        // runCatching keeps one source's exception from cancelling the other two fetches in this
        // scope.
        val usgs = async { runCatching { UsgsClient.fetchQuakes(area, minMagnitude, startTimeMillis, limit) } }
        val emsc = async { runCatching { EmscClient.fetchQuakes(area, minMagnitude, startTimeMillis, limit) } }
        val funvisis = async { runCatching { FunvisisRelayClient.fetchQuakes(area, minMagnitude, startTimeMillis) } }

        // The list order sets merge priority: USGS entries always stay, and EMSC and then FUNVISIS
        // only fill gaps.
        val results = listOf(usgs, emsc, funvisis).map { it.await() }
        if (results.all { it.isFailure }) {
            // Nur wenn alle Quellen fehlschlagen, wird der erste Fehler weitergereicht.
            throw results.first().exceptionOrNull()!!
        }

        // reduce first merges USGS with EMSC, then uses that result as primary for FUNVISIS.
        results.map { it.getOrElse { emptyList() } }
            .reduce { acc, list -> merge(acc, list) }
    }

    fun merge(primary: List<Earthquake>, secondary: List<Earthquake>): List<Earthquake> {
        // Beben aus secondary, die zeitlich und räumlich nah an einem aus primary liegen, gelten als Duplikat.
        val out = ArrayList<Earthquake>(primary.size + secondary.size)
        out.addAll(primary)
        for (candidate in secondary) {
            // Candidates are compared only with primary entries, not with ones already accepted
            // from secondary.
            val isDuplicate = primary.any { existing ->
                kotlin.math.abs(existing.timeMillis - candidate.timeMillis) < DUP_TIME_MS &&
                    distanceKm(existing.latitude, existing.longitude, candidate.latitude, candidate.longitude) < DUP_DISTANCE_KM
            }
            if (!isDuplicate) out.add(candidate)
        }
        // Neueste zuerst.
        out.sortByDescending { it.timeMillis }
        return out
    }

    fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = kotlin.math.sin(dLat / 2) * kotlin.math.sin(dLat / 2) +
            kotlin.math.cos(Math.toRadians(lat1)) * kotlin.math.cos(Math.toRadians(lat2)) *
            kotlin.math.sin(dLon / 2) * kotlin.math.sin(dLon / 2)
        // With r in km, a 1° latitude difference gives about 111 km, which is over the 100 km
        // duplicate limit.
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }
}
