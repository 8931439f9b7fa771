/*
 * Exposes DeferredAction's invalidate as schedule, so repeated calls still run the callback once.
 */
package rs.lib.mp.action

import rs.lib.mp.Callback
import rs.lib.mp.thread.DeferredAction

class DelayedAction(callback: Callback, name: String) : DeferredAction(callback, name) {
    fun schedule() = invalidate()
}
