/*
 * Keeps the favorite and recent id lists, a fixed home id, the geolocation switch and the selected
 * id, and reads and writes them as JSON nodes whose "location" array holds one {"id": ...} object
 * per entry. Setters and readers only raise a changed flag, and apply() turns that flag into a
 * single onChange dispatch, so several edits can be batched before one apply(). Home resolves to
 * the fixed id when there is one, else to the id that geoLocationInfo reports. The favorites node
 * also carries a "home" object with the fixed id, the geolocation flag, the selection and the
 * geolocation state.
 */
package yo.lib.mp.model.location

import android.content.Context
import base.common.ReadMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.getObject
import rs.lib.mp.json.getString
import yo.host.geolocation.GeoLocationMonitor

/**
 * Favorite and recent locations, home (a fixed id, else where geolocation put it) and the selected
 * location. Home and geolocation state travel in the favorites node. apply() tells of changes.
 */
class LocationManager(context: Context) {
    @JvmField
    val onChange = Signal<Event>()
    val geoLocationInfo = GeoLocationInfo(this)
    val geoLocationMonitor = GeoLocationMonitor(context)
    val favoriteIds = ArrayList<String>()
    val recentIds = ArrayList<String>()
    private var geoLocationEnabled = false
    private var fixedHomeId: String? = null
    var selectedId: String? = null
        private set
    /**
     * Every mutator sets this, and apply() resets it, so two edits made before one apply() give
     * one event.
     */
    private var changed = false

    fun isGeoLocationEnabled() = geoLocationEnabled

    /** Geolocation listens to Android's fixes only while it is enabled. */
    fun setGeoLocationEnabled(value: Boolean) {
        geoLocationEnabled = value
        if (value) geoLocationMonitor.start() else geoLocationMonitor.stop()
        markLocationsChanged()
    }

    fun setFixedHomeId(id: String?) {
        fixedHomeId = LocationId.normalize(id)
        markLocationsChanged()
    }

    /** "#home" selects home, whichever location it is. */
    fun selectLocation(id: String?) {
        // Other ids go through LocationId.normalize, and so can become null.
        selectedId = if (id == HOME) id else LocationId.normalize(id)
        markLocationsChanged()
    }

    fun resolveHomeId(): String? = fixedHomeId ?: geoLocationInfo.getLocationId()

    /**
     * Both null and "#home" resolve to home, which is null when there is no fixed id and
     * geolocation gives none.
     */
    fun resolveId(id: String?): String? = if (id == null || id == HOME) resolveHomeId() else LocationId.normalize(id)

    fun markLocationsChanged() {
        changed = true
    }

    fun apply() {
        if (!changed) return
        // The flag is cleared before the dispatch, so a listener that marks a change raises it
        // again for the next apply() instead of having it lost.
        changed = false
        onChange.dispatch(null)
    }

    fun readFavoriteLocations(json: JsonObject?) {
        readIds(json, favoriteIds)
        val home = getObject(json, "home")
        // Without a "home" object, the fixed id, the geolocation flag, the selection and the
        // geolocation state keep their current values.
        if (home != null) {
            fixedHomeId = getString(home, "fixedId")
            // A missing or non-boolean value reads as false.
            geoLocationEnabled = (home["geoLocationEnabled"]?.jsonPrimitive?.booleanOrNull) == true
            selectedId = getString(home, "selected")
            geoLocationInfo.readJson(getObject(home, "geoLocation"))
        }
        markLocationsChanged()
    }

    fun readRecentLocations(json: JsonObject?) {
        readIds(json, recentIds)
        markLocationsChanged()
    }

    /** Recents start as the favorites' list. */
    fun importRecentLocations(json: JsonObject?, mode: ReadMode) {
        readRecentLocations(json)
    }

    fun writeFavoriteLocations(map: MutableMap<String, JsonElement>) {
        writeIds(map, favoriteIds)
        val home = LinkedHashMap<String, JsonElement>()
        // The fixed id and the selection are left out of the node when null.
        fixedHomeId?.let { home["fixedId"] = JsonPrimitive(it) }
        home["geoLocationEnabled"] = JsonPrimitive(geoLocationEnabled)
        selectedId?.let { home["selected"] = JsonPrimitive(it) }
        home["geoLocation"] = geoLocationInfo.writeJson()
        map["home"] = JsonObject(home)
    }

    fun writeRecentLocations(map: MutableMap<String, JsonElement>) = writeIds(map, recentIds)

    private fun readIds(json: JsonObject?, ids: MutableList<String>) {
        ids.clear()
        // A missing or non-array "location" leaves the list empty. Entries whose id normalizes to
        // null are dropped, and duplicates are kept.
        val list = json?.get("location") as? JsonArray ?: return
        list.mapNotNullTo(ids) { LocationId.normalize(getString(it, "id")) }
    }

    private fun writeIds(map: MutableMap<String, JsonElement>, ids: List<String>) {
        // For example, ids ["a", "b"] become "location": [{"id": "a"}, {"id": "b"}], replacing any
        // "location" already in the map.
        map["location"] = JsonArray(ids.map { JsonObject(mapOf("id" to JsonPrimitive(it))) })
    }

    companion object {
        const val HOME = "#home"
    }
}
