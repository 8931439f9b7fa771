/*
 * Holds one query for the location server: an id fixed at construction, optional coordinates, and
 * no-cache and background flags. CoordinateFormat prints a coordinate to four decimals.
 */
package yo.lib.mp.model.location

import java.util.Locale

typealias LocationInfoRequest = ServerLocationInfoRequest

/** What to ask the location server for: an id, or else a latitude and longitude. */
class ServerLocationInfoRequest(private val id: String?) {
    /**
     * NaN means unset, and hasCoordinates needs both values set.
     */
    private var latitude = Float.NaN
    private var longitude = Float.NaN
    private var noCache = false
    var background = false
    var clientItem: String? = null
    /**
     * Reads and writes clientItem, with no storage of its own.
     */
    var clientId: String?
        get() = clientItem
        set(value) {
            clientItem = value
        }

    fun getId() = id

    fun setLatLon(latitude: Float, longitude: Float) {
        this.latitude = latitude
        this.longitude = longitude
    }

    fun getLatitude() = latitude

    fun getLongitude() = longitude

    fun hasCoordinates() = !latitude.isNaN() && !longitude.isNaN()

    fun setNoCache(value: Boolean) {
        noCache = value
    }

    fun isNoCache() = noCache

    override fun toString() = "id=$id, lat=$latitude, lon=$longitude, clientItem=$clientItem"
}

object CoordinateFormat {
    /**
     * Locale.US keeps the decimal point a dot, so 55.75583f prints as "55.7558".
     */
    fun format(value: Float): String = String.format(Locale.US, "%.4f", value)
}
