/*
 * Exercises how a position from Android's location service becomes the home location through the
 * geolocation monitor's foreground downloader, including retries after failed downloads. setUp
 * starts the app and a stub location server on a free port, then grants both location permissions
 * and enables geolocation. Tests simulate positions, read the downloader's private task field to
 * see whether a request is in flight, and wait on the main looper until home resolves to the
 * expected id.
 */
package yo.host.geolocation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import common.timer.Timer
import core.data.web.api.server.ServerConfig
import java.time.Duration
import locationserver.LocationServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import yo.host.TestApp

@RunWith(RobolectricTestRunner::class)
class GeoLocationTest {
    private lateinit var server: LocationServerStub
    private lateinit var manager: yo.lib.mp.model.location.LocationManager
    private lateinit var downloader: ForegroundLocationInfoDownloader
    /**
     * Read anew on each access, since home changes while tests wait on it.
     */
    private val home get() = manager.resolveHomeId()

    @Before
    fun setUp() {
        manager = TestApp.start().model.locationManager
        downloader = manager.geoLocationMonitor.downloader
        server = LocationServerStub.start(0, "stubs/location-server/locations.jsonl")
        ServerConfig.baseUrl = server.url
        shadowOf(getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        manager.setGeoLocationEnabled(true)
    }

    @After
    fun tearDown() {
        server.stop()
        TestApp.reset()
    }

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = lat
        longitude = lon
        time = System.currentTimeMillis()
    }

    /**
     * True while a request is under way, read by reflection from the downloader's private task
     * field.
     */
    private fun inFlight() = ForegroundLocationInfoDownloader::class.java.getDeclaredField("task")
        .apply { isAccessible = true }.get(downloader) != null

    /** A download that fails, leaving the retry waiting; the server answers again afterwards. */
    private fun failDownload(lat: Double, lon: Double) {
        // Adding /down to the base URL makes the request fail against the stub. The real URL is
        // then put back so the retry can succeed.
        ServerConfig.baseUrl = server.url + "/down"
        downloader.download(fix(lat, lon), false)
        TestApp.waitFor { !inFlight() }
        ServerConfig.baseUrl = server.url
        assertTrue(downloader.isPending)
    }

    /**
     * Advances the main looper's clock by exactly one retry delay so the waiting retry fires.
     */
    private fun idleForRetry() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Timer.RETRY_DELAY_MS))

    /**
     * The connectivity-change broadcast starts the waiting retry, as
     * errorRetriesOnTimerAndOnReconnect shows.
     */
    private fun reconnect() = getApplication().sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))

    @Test
    fun androidFixBecomesHome() {
        shadowOf(getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix(35.68, 139.70))
        TestApp.waitFor { home == TOKYO }
        assertEquals(35.68f, manager.geoLocationInfo.latitude)
    }

    @Test
    fun onlyEnabledGeolocationListens() {
        val android = shadowOf(getApplication().getSystemService(LocationManager::class.java))
        manager.setGeoLocationEnabled(false)
        android.simulateLocation(fix(35.68, 139.70))
        // With geolocation off, the position is ignored, so nothing is pending after the looper
        // runs.
        TestApp.idle()
        assertFalse(downloader.isPending)
        manager.setGeoLocationEnabled(true)
        android.simulateLocation(fix(34.05, -118.24))
        TestApp.waitFor { home == LOS_ANGELES }
    }

    @Test
    fun errorRetriesOnTimerAndOnReconnect() {
        failDownload(35.68, 139.70)
        idleForRetry()
        TestApp.waitFor { home == TOKYO }
        failDownload(34.05, -118.24)
        reconnect()
        TestApp.waitFor { home == LOS_ANGELES }
    }

    @Test
    fun backgroundPausesTheRetryAndForegroundResumesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        failDownload(35.68, 139.70)
        activity.pause().stop()
        // While the activity is stopped, the retry delay passes without a request and home stays
        // at the Oxford default; restart sets the retry going again.
        idleForRetry()
        assertFalse(inFlight())
        assertEquals(OXFORD, home)
        activity.restart()
        TestApp.waitFor { home == TOKYO }
    }

    @Test
    fun repeatNearbyIsRefusedAndDownloadWhilePendingThrows() {
        downloader.download(fix(35.68, 139.70), false)
        // A second download while the first is still under way throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { downloader.download(fix(34.05, -118.24), false) }
        TestApp.waitFor { home == TOKYO }
        // A position a few tens of metres from the last one is refused as too short a move.
        // Nothing becomes pending, and only an error report is logged.
        downloader.download(fix(35.6804, 139.7004), false)
        assertFalse(downloader.isPending)
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").any { it.throwable?.message?.contains("too short") == true })
    }

    @Test
    fun cancelAndResetReleaseReceiverAndTimer() {
        // Both cancel and reset are checked in turn; after either, a reconnect must not start the
        // failed download again.
        for (release in listOf(downloader::cancel, downloader::reset)) {
            failDownload(35.68, 139.70)
            release()
            assertFalse(downloader.isPending)
            reconnect()
            TestApp.idle()
            assertFalse(downloader.isPending)
        }
    }

    private companion object {
        const val OXFORD = "gn:2640729"
        const val TOKYO = "gn:1850147"
        const val LOS_ANGELES = "gn:5368361"
    }
}
