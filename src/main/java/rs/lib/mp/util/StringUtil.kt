/*
 * Makes random UUID strings and re-indents JSON text. prettify parses strictly, so any text that
 * fails to parse comes back unchanged.
 */
package rs.lib.mp.util

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object StringUtil {
    private val pretty = Json { prettyPrint = true }

    fun uniqueId(): String = UUID.randomUUID().toString()

    /** JSON text indented; other text as it is. */
    fun prettify(text: String): String =
        runCatching { pretty.encodeToString(JsonElement.serializer(), Json.parseToJsonElement(text)) }.getOrDefault(text)
}
