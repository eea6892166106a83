/*
 * Tests the quake sources against the stub servers: merging of lists from two networks, tolerance
 * of one failing source, queries for an area across the antimeridian, skipping of events without
 * magnitude, and the relay client's own filtering.
 */
package com.renrorex.app

import com.renrorex.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuakeSourcesTest {
    private lateinit var stub: StubServers
    /**
     * Start of a seven-day window: 7 × 86,400,000 ms back from now.
     */
    private val since = System.currentTimeMillis() - 7 * 86_400_000L
    /**
     * The whole globe in longitude and ±85° in latitude.
     */
    private val world = Area("World", -85.0, 85.0, -180.0, 180.0)

    @Before fun setUp() { stub = StubServers() }
    @After fun tearDown() = stub.stop()

    /**
     * Magnitude 5.0, longitude 20.0 and depth 10 km are fixed; only id, source, time and latitude
     * vary.
     */
    private fun quake(id: String, source: String, time: Long, lat: Double = 10.0) =
        Earthquake(id, 5.0, id, time, lat, 20.0, 10.0, "https://example.org/$id", source)

    @Test fun mergeDropsNearDuplicatesKeepsPrimaryAndSortsNewestFirst() {
        val usgs = listOf(quake("u1", "USGS", 1_000_000))
        val emsc = listOf(
            quake("e-dup", "EMSC", 1_089_000, lat = 10.8), // 89 s and about 89 km away: the same quake
            quake("e-late", "EMSC", 1_091_000), // 91 s later: another quake
            quake("e-far", "EMSC", 1_000_000, lat = 11.0), // about 111 km away: another quake
            quake("e-old", "EMSC", 10_000),
        )
        val merged = QuakeSources.merge(usgs, emsc)
        // e-dup merges into u1 and the USGS one is kept. The rest sort newest first: 1,091,000,
        // then 1,000,000 with u1 ahead of e-far, then 10,000.
        assertEquals(listOf("e-late", "u1", "e-far", "e-old"), merged.map { it.id })
    }

    @Test fun oneFailingSourceIsSkippedAllFailingRaise() = runBlocking {
        System.setProperty("renrorex.usgs.url", stub.url("/down"))
        // With USGS down, the other sources still answer, so the list holds EMSC and relay events.
        val quakes = QuakeSources.fetchAll(world, 4.5, since)
        assertEquals(listOf("EMSC", "EMSC", "FUNVISIS"), quakes.take(3).map { it.source })
        // With the relay unset and EMSC down as well, every source fails and fetchAll raises an
        // error carrying the 404.
        System.clearProperty("renrorex.relay.url")
        System.setProperty("renrorex.emsc.url", stub.url("/down"))
        try {
            QuakeSources.fetchAll(world, 4.5, since)
            fail("all sources failed")
        } catch (e: java.io.IOException) {
            assertTrue(e.message!!, "HTTP 404" in e.message!!)
        }
    }

    @Test fun areaAcrossTheAntimeridianIsQueried() = runBlocking {
        val fiji = Area("Fiji", -21.0, -12.4, 176.0, -178.0)
        // The Fiji box has minLon 176 above maxLon -178, so it wraps across 180°.
        assertEquals(listOf("us-fj1", "us-fj2"), UsgsClient.fetchQuakes(fiji, 4.5, since).map { it.id })
        assertEquals(listOf("em-fj1"), EmscClient.fetchQuakes(fiji, 4.5, since).map { it.id })
    }

    @Test fun eventsWithoutMagnitudeAreSkipped() = runBlocking {
        val aegean = Area("Aegean", 37.5, 38.5, 23.5, 24.5)
        // A minimum of 0.0 lets every magnitude through, so only events lacking one are dropped.
        assertEquals(listOf("us-gr2"), UsgsClient.fetchQuakes(aegean, 0.0, since).map { it.id })
        val emsc = EmscClient.fetchQuakes(aegean, 0.0, since).single()
        // The place comes from flynn_region, and the details URL is the event page address
        // followed by the unid.
        assertEquals(listOf("em-gr1", "ATTICA, GREECE", "https://www.seismicportal.eu/eventdetails.html?unid=em-gr1"),
            listOf(emsc.id, emsc.place, emsc.detailsUrl))
    }

    @Test fun relayKeepsItsAreaMagnitudeAndWindowNewestFirst() = runBlocking {
        val venezuela = Area("Venezuela", 0.6, 12.2, -73.4, -59.8)
        // The relay client applies the area, minimum and time window itself and sorts newest
        // first.
        val quakes = FunvisisRelayClient.fetchQuakes(Area("Americas", -60.0, 15.0, -80.0, -55.0), 4.0, since)
        assertEquals(listOf("fv-cl1", "fv-ve1"), quakes.map { it.id })
        assertTrue(quakes.all { it.source == "FUNVISIS" })
        assertEquals(listOf("fv-ve1", "fv-ve2"), FunvisisRelayClient.fetchQuakes(venezuela, 0.0, since).map { it.id })
        System.clearProperty("renrorex.relay.url")
        // With renrorex.relay.url cleared, the relay client fails.
        assertTrue(runCatching { FunvisisRelayClient.fetchQuakes(venezuela, 0.0, since) }.isFailure)
    }
}
