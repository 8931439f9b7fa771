package rs.lib.mp

import android.os.Looper
import rs.lib.mp.thread.ThreadController

private val mainThreadController by lazy { ThreadController(Looper.getMainLooper()) }

/** The main thread's controller; the other main-thread accessors return this one. */
fun threadController(): ThreadController = mainThreadController

object RsSystem {
    @JvmStatic
    fun getThreadController() = threadController()
}
