package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.getObject
import rs.lib.mp.json.getString
import rs.lib.mp.thread.ThreadController

/**
 * One location: the server's node, the landscape chosen for it and its home city. A change is
 * dispatched on changeEvent as a DeltaEvent carrying the LocationInfoDelta.
 */
class LocationInfo(data: LocationInfoData?) {
    private val data = data ?: LocationInfoData(null)
    val serverInfo = LocationServerInfo(this.data)
    var landscapeId: String? = null
    private var city: String? = null
    private var delta: LocationInfoDelta? = null
    private var threadController: ThreadController? = null

    @JvmField
    val changeEvent = Signal<Event>()

    fun getData() = data

    fun getServer() = serverInfo

    fun getId(): String = LocationId.toId(serverInfo.id ?: "")

    fun getName(): String = serverInfo.name ?: ""

    fun getCity() = city

    fun setCity(value: String?) {
        city = value
    }

    fun setThreadController(controller: ThreadController) {
        threadController = controller
    }

    fun getDelta(): LocationInfoDelta = delta ?: LocationInfoDelta(getId()).also { delta = it }

    /** Reads {"landscape", "city", "server": {...}}; false when the server node has no id. */
    fun readJson(json: JsonObject): Boolean {
        landscapeId = getString(json, "landscape")
        city = getString(json, "city")
        data.update(getObject(json, "server"))
        return serverInfo.id != null
    }

    fun load(json: JsonObject) = readJson(json)

    fun loadFromJson(json: JsonObject) = readJson(json)

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        landscapeId?.let { map["landscape"] = JsonPrimitive(it) }
        city?.let { map["city"] = JsonPrimitive(it) }
        map["server"] = data.node
        return JsonObject(map)
    }

    /** Dispatches the pending delta, if any, and starts a new one. */
    fun notifyChanged() {
        threadController?.checkThread()
        val delta = delta ?: return
        this.delta = null
        changeEvent.dispatch(DeltaEvent("change", delta))
    }

    fun apply() {
        getDelta().changed = true
        notifyChanged()
    }

    fun getSummary() = "${getName()}, landscape=$landscapeId"

    override fun toString() = writeJson().toString()
}
