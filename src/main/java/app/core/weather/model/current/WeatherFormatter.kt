/*
 * Turns a CurrentWeather into display text. Values are stored in °C and m/s and are converted to
 * the units of the system that UnitManager has selected. Each call reads the selection again, so a
 * unit change shows on the next format.
 */
package app.core.weather.model.current

import kotlin.math.roundToInt
import rs.lib.mp.unit.UnitManager

/** Weather values as text in the selected unit system; "?" where there is no value. */
object WeatherFormatter {
    /**
     * Eight compass points in clockwise order, 45° apart, indexed by formatWindDirection.
     */
    private val directions = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    @JvmStatic
    fun formatTemperature(weather: CurrentWeather?, showUnit: Boolean, showSign: Boolean): String {
        val celsius = weather?.temperature ?: Float.NaN
        if (celsius.isNaN()) return "?"
        val unit = UnitManager.get().getSelectedSystem().getUnit("temperature")
        // Converts first and then rounds: 21.6 °C shows as 71 under "f" (70.88) and as 22 under
        // "c". showSign adds "+" only above zero, so 0 has no sign and negatives keep their own
        // "-".
        val value = (if (unit == "f") celsius * 9 / 5 + 32 else celsius).roundToInt()
        val sign = if (showSign && value > 0) "+" else ""
        return "$sign$value°" + if (showUnit) unit.uppercase() else ""
    }

    @JvmStatic
    fun formatWindSpeed(weather: CurrentWeather?): String {
        val speed = weather?.windSpeed ?: Float.NaN
        if (speed.isNaN()) return "?"
        return when (val unit = UnitManager.get().getSelectedSystem().getUnit("windSpeed")) {
            "mph" -> "${(speed * 2.23694f).roundToInt()} $unit"
            "kph" -> "${(speed * 3.6f).roundToInt()} km/h"
            else -> "${speed.roundToInt()} m/s"
        }
    }

    @JvmStatic
    fun formatWindDirection(weather: CurrentWeather?): String {
        val degrees = weather?.windDirection ?: Float.NaN
        if (degrees.isNaN()) return ""
        // Adds half a sector so each point covers ±22.5°. For example, -10° normalizes to 350°,
        // (350 + 22.5) / 45 = 8.3, and index 8 % 8 = 0 gives "N"; 100° gives index 2, "E". An
        // unknown direction gives an empty string.
        return directions[(((degrees % 360 + 360) % 360 + 22.5f) / 45).toInt() % 8]
    }
}
