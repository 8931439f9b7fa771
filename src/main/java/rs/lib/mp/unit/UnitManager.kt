/*
 * Defines unit systems as maps from aspect to unit id, and a manager that holds three of them (us,
 * metric and custom) and one current selection. UnitManager.get() returns one shared manager whose
 * starting selection follows the device's country at the time it is created.
 */
package rs.lib.mp.unit

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.getString

/** A set of units by aspect ("temperature": c/f, "windSpeed": mps/kph/mph). */
class UnitSystem(private val id: String, private val units: MutableMap<String, String>) {
    private val pending = LinkedHashMap<String, String>()

    fun getId() = id

    /**
     * getValue throws NoSuchElementException for an aspect the system does not define.
     */
    fun getUnit(aspect: String): String = units.getValue(aspect)

    /** The custom system's units; read ones take effect on apply(). */
    fun readJson(json: JsonObject) {
        for (aspect in units.keys) {
            // Only aspects already present are read, and the values are not checked:
            // {"temperature":"f","pressure":"x"} stages just temperature = "f".
            getString(json, aspect)?.let { pending[aspect] = it }
        }
    }

    fun apply() {
        units.putAll(pending)
        pending.clear()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        for ((aspect, unit) in units) map[aspect] = JsonPrimitive(unit)
    }
}

class UnitManager {
    private val systems = listOf(
        UnitSystem("us", mutableMapOf("temperature" to "f", "windSpeed" to "mph")),
        UnitSystem("metric", mutableMapOf("temperature" to "c", "windSpeed" to "mps")),
        UnitSystem("custom", mutableMapOf("temperature" to "c", "windSpeed" to "kph")),
    )
    /**
     * Must be declared after systems, since its initializer searches them.
     */
    private var selected = findSystem(getDefaultSystemId())!!

    fun getDefaultSystemId() = if (Locale.getDefault().country in setOf("US", "LR", "MM")) "us" else "metric"

    fun findSystem(id: String) = systems.find { it.getId() == id }

    fun selectSystem(id: String) {
        // An unknown id throws IllegalStateException and keeps the previous selection.
        selected = checkNotNull(findSystem(id)) { "Unknown unit system $id" }
    }

    fun getSelectedSystem() = selected

    companion object {
        private val instance = UnitManager()

        @JvmStatic
        fun get() = instance
    }
}
