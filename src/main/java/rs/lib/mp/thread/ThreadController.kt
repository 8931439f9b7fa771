/*
 * Pairs a Looper with a Handler and checks whether code runs on that looper's thread. A thread
 * that has no looper never matches.
 */
package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper

class ThreadController(val looper: Looper) {
    val handler = Handler(looper)

    fun isThread() = Looper.myLooper() == looper

    fun checkThread() {
        check(isThread()) { "Not thread ${looper.thread.name}, current: ${Thread.currentThread().name}" }
    }

    fun check() = checkThread()
}
