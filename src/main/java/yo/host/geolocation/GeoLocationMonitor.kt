/*
 * Feeds network location fixes into a ForegroundLocationInfoDownloader and stores a downloaded
 * result as the geolocation home. start registers for updates on the main looper only when coarse
 * location permission is granted, and it unpauses the downloader. stop removes the updates, pauses
 * the downloader and cancels its download. onLocationInfoDownloaded writes the id and position
 * into the location manager's GeoLocationInfo and applies both.
 */
package yo.host.geolocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import yo.host.Host
import yo.lib.mp.model.location.LocationInfo

/** While geolocation is enabled, hands Android's location fixes to the downloader, whose result becomes the geolocation home. */
class GeoLocationMonitor(private val context: Context) {
    val downloader = ForegroundLocationInfoDownloader(context)
    private var started = false
    private val listener = LocationListener { onLocationChanged(it) }

    private val androidManager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun start() {
        if (started) return
        // Without the permission, started stays false, so a later call to start checks again.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        started = true
        downloader.setPaused(false)
        androidManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper())
    }

    fun stop() {
        if (!started) return
        started = false
        androidManager.removeUpdates(listener)
        downloader.setPaused(true)
        downloader.cancel()
    }

    private fun onLocationChanged(location: Location) {
        // A download still running for an older fix is cancelled, so only the newest fix is looked
        // up.
        if (downloader.isPending) downloader.cancel()
        downloader.download(location, false)
    }

    fun onLocationInfoDownloaded(latitude: Float, longitude: Float, maxCacheAge: Double, tolerance: Float, info: LocationInfo) {
        if (debug) rs.lib.mp.Logger.log("onLocationInfoDownloaded(), id=${info.getId()}, maxCacheAge=$maxCacheAge, tolerance=$tolerance")
        val manager = Host.geti().model.locationManager
        val geoInfo = manager.geoLocationInfo
        geoInfo.setLocationId(info.getId())
        geoInfo.setEarthPosition(latitude, longitude)
        geoInfo.apply()
        manager.apply()
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms, the minimum time between updates that is asked of Android,
         * along with at least 100 m of movement.
         */
        private const val MIN_TIME_MS = 5 * 60 * 1000L
        private const val MIN_DISTANCE_M = 100f
        var debug = false
        var useFakeLocation = false
        var fakeLatitude = 0.0
        var fakeLongitude = 0.0
    }
}
