/*
 * A one-method runnable; Callback is a subtype that can be used wherever RsRunnable is.
 */
package rs.lib.mp

fun interface RsRunnable {
    fun run()
}

fun interface Callback : RsRunnable
