/*
 * Thin helpers on kotlinx JSON elements. Parsing is lenient, and the getters return null instead
 * of throwing when the input is not an object, the key is missing or the value has another type.
 * JsonUtil and JsonParser offer the same functions as objects for Java callers.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private val lenient = Json { isLenient = true }

fun parseJson(text: String): JsonElement = lenient.parseToJsonElement(text)

fun getObject(json: JsonElement?, key: String): JsonObject? = (json as? JsonObject)?.get(key) as? JsonObject

/**
 * contentOrNull gives the text of a string or a number, so 21.5 reads as "21.5"; JSON null gives
 * null.
 */
fun getString(json: JsonElement?, key: String): String? = ((json as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull

fun jsonToString(json: JsonElement?): String? = json?.toString()

object JsonUtil {
    @JvmStatic
    fun parse(text: String): JsonElement = parseJson(text)

    fun parseObjectOrNull(text: String?): JsonObject? = text?.let { parseJson(it) as? JsonObject }

    @JvmStatic
    fun toJsonString(json: JsonElement?): String? = jsonToString(json)

    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? = rs.lib.mp.json.getString(json, key)

    @JvmStatic
    fun getObject(json: JsonElement?, key: String): JsonObject? = rs.lib.mp.json.getObject(json, key)

    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        // A null value stores JSON null rather than leaving the key out.
        map[key] = JsonPrimitive(value)
    }
}

object JsonParser {
    class Result(private val element: JsonElement) {
        fun getJsonObject(): JsonObject = element as JsonObject
    }

    @JvmStatic
    fun parse(text: String) = Result(parseJson(text))
}
