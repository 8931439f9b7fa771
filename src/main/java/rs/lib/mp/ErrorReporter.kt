/*
 * Gathers key-value tags from any thread and logs them together with an exception at error level.
 * Every CrashReporter method forwards to ErrorReporter, and numbers and booleans are stored in
 * their string form.
 */
package rs.lib.mp

import android.util.Log

/** Collects tags and reports an exception with them to the log; CrashReporter is the same piece. */
object ErrorReporter {
    private val tags = LinkedHashMap<String, String?>()

    @JvmStatic
    @Synchronized
    fun setString(key: String, value: String?) {
        tags[key] = value
    }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = setString(key, value.toString())

    @JvmStatic
    fun setTag(key: String, value: String?) = setString(key, value)

    @JvmStatic
    @Synchronized
    fun report(e: Throwable) {
        Log.e("ErrorReporter", "$tags", e)
        // The tags are cleared after each report, so they describe only the next exception
        // reported and must be set again for later ones.
        tags.clear()
    }

    @JvmStatic
    fun captureException(e: Throwable) = report(e)
}

object CrashReporter {
    fun setString(key: String, value: String?) = ErrorReporter.setString(key, value)
    fun putString(key: String, value: String?) = setString(key, value)
    fun putDouble(key: String, value: Double) = setString(key, value.toString())
    fun putFloat(key: String, value: Float) = setString(key, value.toString())
    fun report(e: Throwable) = ErrorReporter.report(e)
    fun logException(e: Throwable) = report(e)
}
