package yo.host

import yo.host.settings.HostModel

class LocationsHelper(private val model: HostModel) {
    /** Starts geolocation when it is enabled. */
    fun start() {
        val manager = model.locationManager
        if (manager.isGeoLocationEnabled()) manager.geoLocationMonitor.start()
    }
}
