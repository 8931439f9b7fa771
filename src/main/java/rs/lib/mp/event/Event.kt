/*
 * A base event with an optional type, DeltaEvent carrying data, and the listener interface.
 */
package rs.lib.mp.event

open class Event(@JvmField val type: String? = null)

class DeltaEvent(type: String, @JvmField val data: Any?) : Event(type) {
    val delta: Any? get() = data
}

fun interface EventListener<in T> {
    fun onEvent(value: T?)
}
