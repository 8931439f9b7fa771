package yo.host.settings

import base.common.json.JsonHelper
import core.lib.mp.model.weather.WeatherManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import yo.lib.model.repository.Options

/**
 * On every WeatherManager change, replaces the "weather" node in Options with a full fresh dump
 * and has Options saved; OptionsSync.restoreWeather() reads it back.
 */
class WeatherOptionsSaver : EventListener<Event> {
    override fun onEvent(value: Event?) {
        val node = LinkedHashMap<String, JsonElement>()
        WeatherManager.geti().writeJson(node)
        val json = JsonUtil.toJsonString(JsonObject(node))
        val weatherNode = JsonHelper.parse(json)
        val options = Options.getWrite()
        JsonHelper.replace(options.getJson(), "weather", weatherNode)
        options.invalidate()
    }
}
