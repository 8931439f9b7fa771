package rs.lib.mp.thread

import rs.lib.mp.RsRunnable
import rs.lib.mp.threadController

/** Runs the action once on the main thread after any number of invalidate() calls. */
open class DeferredAction(private val action: RsRunnable, val name: String) {
    @Volatile
    private var pending = false

    fun invalidate() {
        if (pending) return
        pending = true
        threadController().handler.post {
            pending = false
            action.run()
        }
    }
}
