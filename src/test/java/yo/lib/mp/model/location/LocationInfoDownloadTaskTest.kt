/*
 * Tests LocationInfoDownloadTask against the stub location server: downloads by id or by
 * coordinates, merging into the collection, fetching a district's city, and the error and cancel
 * paths. setUp starts the app and points ServerConfig at the stub. task builds a request whose
 * latitude and longitude default to NaN when only an id is given, and download waits on the main
 * looper until the task finishes. setNode overwrites an info's stored data to prepare an older
 * state.
 */
package yo.lib.mp.model.location

import com.sun.net.httpserver.HttpServer
import core.data.web.api.server.ServerConfig
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.serialization.json.jsonObject
import locationserver.LocationServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.parseJson
import yo.host.TestApp
import yo.lib.model.database.OptionsDatabase

@RunWith(RobolectricTestRunner::class)
class LocationInfoDownloadTaskTest {
    private lateinit var server: LocationServerStub
    private lateinit var infos: LocationInfoCollection

    @Before
    fun setUp() {
        TestApp.start()
        server = LocationServerStub.start(0, "stubs/location-server/locations.jsonl")
        ServerConfig.baseUrl = server.url
        infos = LocationInfoCollection.getInstance()
    }

    @After
    fun tearDown() {
        server.stop()
        TestApp.reset()
    }

    private fun task(id: String?, lat: Float = Float.NaN, lon: Float = Float.NaN) =
        LocationInfoDownloadTask(ServerLocationInfoRequest(id).apply { setLatLon(lat, lon) }).apply { start() }

    private fun download(id: String?, lat: Float = Float.NaN, lon: Float = Float.NaN) =
        task(id, lat, lon).apply { TestApp.waitFor { isFinished } }

    private fun setNode(id: String, json: String) = infos.requireInfo(id).getData().update(parseJson(json).jsonObject)

    @Test
    fun downloadsByIdAndByCoordinates() {
        // A district is found by id, and the coordinates resolve to the location the stub holds
        // there. Each result is also put into the collection.
        assertEquals(MANHATTAN, download(MANHATTAN).getInfo()!!.getId())
        assertEquals(BROOKLYN, download(null, 40.66f, -73.94f).getInfo()!!.getId())
        assertEquals("Manhattan", infos.requireInfo(MANHATTAN).getName())
        assertEquals("Brooklyn", infos.requireInfo(BROOKLYN).getName())
    }

    @Test
    fun existingInfoIsUpdatedAndNewOrNewerLandscapesGoIntoTheDelta() {
        setNode(NEW_YORK, """{"id": "$NEW_YORK", "name": "Old", "landscapes": {"l": [{"id": "640", "v": "9"}, {"id": "150", "v": "1"}]}}""")
        val deltas = ArrayList<LocationInfoDelta>()
        // Collects every per-location delta the collection emits, so the one for New York can be
        // checked after the download.
        infos.getChangeEvent().add(EventListener { e -> deltas += ((e as DeltaEvent).delta as LocationInfoCollection.InfoDeltasEvent).infoDeltas })
        assertTrue(download(NEW_YORK).isSuccess)
        assertEquals("New York", infos.requireInfo(NEW_YORK).getName())
        val delta = deltas.single { it.locationId == NEW_YORK }
        assertTrue(delta.changed)
        // 150 grew from v1 to v2, 210 is new, 640 kept v9 (OptionsSync moves the flags on).
        val ids = delta.landscapes.map { it.id }
        assertTrue(ids.containsAll(listOf("150", "210")))
        assertFalse("640" in ids)
    }

    @Test
    fun districtDownloadsItsCityWhenMissing() {
        // The city is removed first, so downloading the district must fetch it again.
        infos.removeInfo(infos.requireInfo(NEW_YORK))
        download(MANHATTAN)
        assertEquals("New York", infos.findInfo(NEW_YORK)?.getName())
        assertNotNull(infos.findInfo(MANHATTAN))
    }

    @Test
    fun outdatedCityIsDownloadedAgainAndStored() {
        val dao = OptionsDatabase.geti().locationDao()
        fun storedDigest() = dao.getAll().find { it.locationId == NEW_YORK }?.locationInfo?.getData()?.getCityDigest()
        // A stale digest is stored for the city. Downloading one of its districts must replace it
        // with the server's digest, both in memory and in the database row.
        setNode(NEW_YORK, """{"id": "$NEW_YORK", "name": "New York", "e_digest": "old"}""")
        infos.requireInfo(NEW_YORK).apply()
        TestApp.waitFor { storedDigest() == "old" }
        download(BROOKLYN)
        assertEquals(NY_DIGEST, infos.requireInfo(NEW_YORK).getData().getCityDigest())
        TestApp.waitFor { storedDigest() == NY_DIGEST }
    }

    @Test
    fun errorsFinishTheTask() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // This local server answers every path with a JSON array, which the task reports as not
        // being a JSON object.
        http.createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { o -> o.write("[1,2]".toByteArray()) } }
        http.start()
        try {
            ServerConfig.baseUrl = "http://127.0.0.1:${http.address.port}"
            assertEquals("Not a json object", download(OXFORD).error?.details)
        } finally {
            http.stop(0)
        }
        ServerConfig.baseUrl = server.url
        // An id the stub does not know finishes with an error and no info.
        val missing = download("gn:1")
        assertNotNull(missing.error)
        assertNull(missing.getInfo())
    }

    @Test
    fun cancellingTheCityDownloadCancelsTheTask() {
        infos.removeInfo(infos.requireInfo(NEW_YORK))
        // The city is asked of a server that never answers, so only the cancel finishes it.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val task = task(MANHATTAN)
            // The socket queues connections in its backlog but never accepts or reads them, so a
            // request sent to this URL gets no answer.
            ServerConfig.baseUrl = "http://127.0.0.1:${silent.localPort}"
            val field = LocationInfoDownloadTask::class.java.getDeclaredField("cityTask").apply { isAccessible = true }
            // cityTask is private, so it is read by reflection; the wait ends once the task has
            // started the city download.
            TestApp.waitFor { field.get(task) != null }
            (field.get(task) as JsonDownloadTask).cancel()
            assertTrue(task.isFinished && task.isCancelled)
            // Cancelling the city download also cancels and finishes the outer task, and the
            // district is not added.
            assertNull(infos.findInfo(MANHATTAN))
        }
    }

    private companion object {
        const val OXFORD = "gn:2640729"
        const val NEW_YORK = "gn:5128581"
        const val MANHATTAN = "gn:5125771"
        const val BROOKLYN = "gn:5110302"
        const val NY_DIGEST = "ca0242db9123aef4dc2bb5e3f405fb13_-5:00"
    }
}
