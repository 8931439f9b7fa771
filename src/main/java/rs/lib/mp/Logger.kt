package rs.lib.mp

import android.util.Log

/** The app's one logger, on android.util.Log; the other logger names delegate here. */
object Logger {
    @JvmStatic
    fun log(message: String) {
        Log.i("yo", message)
    }

    @JvmStatic
    fun warning(message: String) {
        Log.w("yo", message)
    }

    @JvmStatic
    fun stackTrace(e: Throwable = Throwable()): String = Log.getStackTraceString(e)
}

fun logInfo(tag: String, message: String) {
    Log.i(tag, message)
}

fun logWarning(message: String) = Logger.warning(message)
