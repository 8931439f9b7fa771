/*
 * Keeps one CurrentWeather per location id in insertion order and fires onChange after each
 * change. It writes the whole map as the "current" object of a JSON node and reads it back from
 * there. Lookups and stores pass the id through LocationId, while readJson keeps ids exactly as
 * they appear in the JSON.
 */
package core.lib.mp.model.weather

import app.core.weather.model.current.CurrentWeather
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.LocationId

/** Current weather per location id; it travels in the Options "weather" node. */
class WeatherManager {
    @JvmField
    val onChange = Signal<Event>()
    private val current = LinkedHashMap<String, CurrentWeather>()

    fun getCurrent(locationId: String?): CurrentWeather? = current[LocationId.normalize(locationId)]

    fun setCurrent(locationId: String, weather: CurrentWeather) {
        current[LocationId.toId(locationId)] = weather
        onChange.dispatch(null)
    }

    fun readJson(json: JsonObject) {
        current.clear()
        // A missing or non-object "current" leaves the map empty. An entry whose value is not an
        // object throws ClassCastException.
        val node = json["current"] as? JsonObject ?: JsonObject(emptyMap())
        for ((id, value) in node) {
            current[id] = CurrentWeather().apply { readJson(value as JsonObject) }
        }
        onChange.dispatch(null)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        map["current"] = JsonObject(current.mapValues { it.value.writeJson() })
    }

    companion object {
        private var instance: WeatherManager? = null

        /** A new manager, as at the start of the app. */
        fun create() = WeatherManager().also { instance = it }

        /**
         * Creates the manager on first use; a later create() call replaces it.
         */
        @JvmStatic
        fun geti(): WeatherManager = instance ?: create()
    }
}
