/*
 * Fetches a URL's body as text on a worker thread and parses it as JSON with the strict default
 * parser. getText, getJson and getUrl return the results once the task has finished.
 */
package rs.lib.mp.json

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.thread.BackgroundTask

/** GET on a worker thread; an HTTP or parse failure finishes the task with an error. */
class JsonDownloadTask(private val url: String) : BackgroundTask() {
    private var text: String? = null
    private var json: JsonElement? = null
    private var background = false

    override fun doRun() {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            val code = connection.responseCode
            // Any status other than 200, including other 2xx codes, throws here, and
            // BackgroundTask turns the exception into an error finish.
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code, url=$url")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            text = body
            // The text is stored before parsing, so a body that is not JSON still sets getText
            // while getJson stays null.
            json = Json.parseToJsonElement(body)
        } finally {
            connection.disconnect()
        }
    }

    fun getJson(): JsonElement? = json

    fun getText(): String? = text

    fun getUrl(): String = url

    fun setBackground(value: Boolean) {
        background = value
    }
}
