/*
 * Exposes the main thread's ThreadController through a singleton get() accessor.
 */
package base.common

import rs.lib.mp.threadController

object AppThreads {
    fun get() = this

    val mainThread get() = threadController()
}
