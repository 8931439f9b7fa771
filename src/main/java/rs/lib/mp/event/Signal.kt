package rs.lib.mp.event

/** Listeners may add or remove listeners while a dispatch runs; that dispatch goes on as it began. */
open class Signal<T> {
    private var listeners: List<EventListener<in T>> = emptyList()

    @Synchronized
    fun add(listener: EventListener<in T>) {
        listeners = listeners + listener
    }

    @Synchronized
    fun remove(listener: EventListener<in T>) {
        listeners = listeners - listener
    }

    fun subscribe(listener: EventListener<in T>) = add(listener)

    fun removeListener(listener: EventListener<in T>) = remove(listener)

    fun dispatch(value: T?) {
        for (listener in listeners) {
            listener.onEvent(value)
        }
    }
}
