/*
 * Stores the geolocation's location id, latitude, longitude and landscape id for its
 * LocationManager, and reads and writes them as JSON with each value kept as a string. apply only
 * tells the manager that locations changed.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.getString

/** Where geolocation put home: the location id, the position and the landscape chosen for it. */
class GeoLocationInfo(private val manager: LocationManager) {
    private var locationId: String? = null
    var latitude = Float.NaN
        private set
    var longitude = Float.NaN
        private set
    var landscapeId: String? = null

    fun getLocationId() = locationId

    fun setLocationId(id: String?) {
        // The id is normalized here, so "123" is stored as "gn:123", while readJson stores the id
        // as it was read.
        locationId = LocationId.normalize(id)
    }

    fun setEarthPosition(latitude: Float, longitude: Float) {
        this.latitude = latitude
        this.longitude = longitude
    }

    fun apply() = manager.markLocationsChanged()

    fun readJson(json: JsonObject?) {
        locationId = getString(json, "id")
        // A missing key reads back as NaN, and writeJson leaves out NaN values, so an unset
        // position survives a round trip. A text that isn't a number makes toFloat throw
        // NumberFormatException.
        latitude = getString(json, "latitude")?.toFloat() ?: Float.NaN
        longitude = getString(json, "longitude")?.toFloat() ?: Float.NaN
        landscapeId = getString(json, "landscape")
    }

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        locationId?.let { map["id"] = JsonPrimitive(it) }
        if (!latitude.isNaN()) map["latitude"] = JsonPrimitive(latitude.toString())
        if (!longitude.isNaN()) map["longitude"] = JsonPrimitive(longitude.toString())
        landscapeId?.let { map["landscape"] = JsonPrimitive(it) }
        return JsonObject(map)
    }
}
