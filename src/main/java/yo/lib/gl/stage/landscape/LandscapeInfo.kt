package yo.lib.gl.stage.landscape

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** What the app knows of one landscape: new, notified, waiting for a new download. */
class LandscapeInfo(val id: String) {
    var isNew = false
    var isNotified = false
    var isRedownloadPending = false
    val onChange = Signal<Event>()

    fun apply() {
        onChange.dispatch(null)
    }
}
