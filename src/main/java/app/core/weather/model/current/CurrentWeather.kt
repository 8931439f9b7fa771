/*
 * Stores one location's current weather, with NaN standing for an unknown number, and converts it
 * to and from a kotlinx JSON object. writeJson leaves out every NaN field and a null sky. readJson
 * turns any missing field back into NaN or null, so a written object reads back to the same
 * values.
 */
package app.core.weather.model.current

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.getString

/** Current weather at a location; NaN where a value is missing. */
class CurrentWeather {
    @JvmField
    var temperature = Float.NaN // °C

    @JvmField
    var windSpeed = Float.NaN // m/s

    @JvmField
    var windDirection = Float.NaN // degrees

    @JvmField
    var sky: String? = null

    fun readJson(json: JsonObject) {
        // Each number is read through getString's text, so 21.5 and "21.5" both give 21.5. A
        // missing key, JSON null or text such as "warm" gives NaN.
        temperature = getString(json, "temperature")?.toFloatOrNull() ?: Float.NaN
        windSpeed = getString(json, "windSpeed")?.toFloatOrNull() ?: Float.NaN
        windDirection = getString(json, "windDirection")?.toFloatOrNull() ?: Float.NaN
        sky = getString(json, "sky")
    }

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        if (!temperature.isNaN()) map["temperature"] = JsonPrimitive(temperature)
        if (!windSpeed.isNaN()) map["windSpeed"] = JsonPrimitive(windSpeed)
        if (!windDirection.isNaN()) map["windDirection"] = JsonPrimitive(windDirection)
        sky?.let { map["sky"] = JsonPrimitive(it) }
        return JsonObject(map)
    }
}
