package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getObject

/** The location server's node of one location. */
open class LocationInfoData(json: JsonObject?) {
    var node: JsonObject = json ?: JsonObject(emptyMap())
        private set

    fun update(json: JsonObject?) {
        node = json ?: JsonObject(emptyMap())
    }

    fun getString(key: String): String? = rs.lib.mp.json.getString(node, key)

    fun hasCity() = getCityId() != null

    fun getCityId(): String? = getString("city")

    /** The digest of this location, which a district's e_city_digest names when this is its city. */
    fun getCityDigest(): String? = getString("e_digest")

    /** The location's landscapes (landscapes/l), or null when the node has none. */
    fun getItems(): Array<Item>? {
        val list = getObject(node, "landscapes")?.get("l") as? JsonArray ?: return null
        return list.map { Item(rs.lib.mp.json.getString(it, "id"), rs.lib.mp.json.getString(it, "v")?.toIntOrNull() ?: 0) }.toTypedArray()
    }

    /** A landscape of the location; age is its version. Items are equal by id. */
    class Item(val id: String?, val age: Int) {
        @set:JvmName("assignNew")
        var isNew = false
        var isReloadPending = false

        fun setNew(value: Boolean) {
            isNew = value
        }

        fun setChanged(value: Boolean) {
            isReloadPending = value
        }

        override fun equals(other: Any?) = other is Item && other.id == id

        override fun hashCode() = id.hashCode()

        override fun toString() = "Item(id=$id, age=$age, isNew=$isNew, isReloadPending=$isReloadPending)"
    }
}

class LocationServerInfo(private val data: LocationInfoData) {
    class EarthPosition(val latitude: Float, val longitude: Float)

    val id: String? get() = data.getString("id")
    val cityId: String? get() = data.getCityId()
    val isDistrict: Boolean get() = data.hasCity()
    val name: String? get() = data.getString("name")
    val earthPosition: EarthPosition
        get() = EarthPosition(data.getString("latitude")?.toFloat() ?: Float.NaN, data.getString("longitude")?.toFloat() ?: Float.NaN)

    /** Hours east of GMT from e_time_zone, e.g. "-5:00" or "5:30". */
    val timeZone: Float
        get() {
            val text = data.getString("e_time_zone") ?: return 0f
            val parts = text.split(":")
            val hours = parts[0].toFloat()
            val minutes = (parts.getOrNull(1)?.toFloat() ?: 0f) / 60f
            return if (text.startsWith("-")) hours - minutes else hours + minutes
        }

    fun hasParentCity() = isDistrict

    fun getParentCityId() = cityId
}

class LocationInfoDelta(val locationId: String?) {
    var changed = false
    val landscapes = ArrayList<LocationInfoData.Item>()

    fun getChangedItems() = landscapes

    override fun toString() = "LocationInfoDelta(locationId=$locationId, changed=$changed, landscapes=$landscapes)"
}
