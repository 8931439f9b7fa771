/*
 * Keeps one LandscapeInfo per id, in insertion order, in a shared instance. put replaces an entry
 * with the same id, and apply fires onChange. isInitComplete becomes true once initComplete is
 * called and nothing sets it back.
 */
package yo.lib.gl.stage.landscape

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

class LandscapeInfoCollection {
    private val infos = LinkedHashMap<String, LandscapeInfo>()
    val onChange = Signal<Event>()
    var isInitComplete = false
        private set

    fun get(id: String): LandscapeInfo? = infos[id]

    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    fun apply() {
        onChange.dispatch(null)
    }

    fun initComplete() {
        isInitComplete = true
    }

    companion object {
        private var instance: LandscapeInfoCollection? = null

        /** A new collection, as at the start of the app. */
        fun create() = LandscapeInfoCollection().also { instance = it }

        /**
         * Builds and stores a collection on first use when create was not called.
         */
        fun geti(): LandscapeInfoCollection = instance ?: create()
    }
}
