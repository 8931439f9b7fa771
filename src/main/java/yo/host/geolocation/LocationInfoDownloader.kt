package yo.host.geolocation

import android.location.Location

/** Turns an Android location into the location info of that place. */
abstract class LocationInfoDownloader {
    abstract val isPending: Boolean

    abstract fun download(androidLocation: Location, force: Boolean)

    abstract fun cancel()

    abstract fun getLocation(): Location
}
