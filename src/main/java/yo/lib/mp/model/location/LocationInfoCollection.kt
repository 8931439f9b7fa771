/*
 * Keeps one shared registry of LocationInfo objects, keyed by location key, and seeds it on
 * construction with one built-in location parsed from embedded JSON. Each added info gets the
 * shared deltaListener on its changeEvent. Every delta that listener receives is queued in
 * pendingDeltas and the DeferredAction updateTimer is invalidated, so flushDeltas later sends the
 * whole batch as one "change" DeltaEvent on changeEvent. Adding and removing also fire
 * infoAddedEvent and infoRemovedEvent at once. When isDebug is set, most members check the calling
 * thread through threadController. An info whose data names a city can be added only after that
 * city's info is registered.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.jsonObject
import rs.lib.mp.ErrorReporter
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.parseJson
import rs.lib.mp.logInfo
import rs.lib.mp.logWarning
import rs.lib.mp.thread.DeferredAction
import rs.lib.mp.threadController
import rs.lib.mp.util.StringUtil

class LocationInfoCollection {
	private val changeEvent = Signal<Event>()
	var isDebug = false

	private val updateRunnable: RsRunnable = object : RsRunnable {
		override fun run() {
			flushDeltas()
		}
	}
	/**
	 * Invalidating this action schedules updateRunnable, which flushes the queue, so several
	 * deltas that arrive before it runs are delivered together.
	 */
	val updateTimer: DeferredAction = DeferredAction(updateRunnable, "LocationInfoCollection")

	class InfoDeltasEvent(val infoDeltas: List<LocationInfoDelta>) {
		override fun toString(): String {
			var result = "LocationInfoCollection\n"
			for (delta in infoDeltas) {
				result += delta.toString() + "\n"
			}
			return result
		}
	}

	/**
	 * flushDeltas replaces this list instead of clearing it, so the list held by an
	 * InfoDeltasEvent is not changed by deltas queued later.
	 */
	private var pendingDeltas = mutableListOf<LocationInfoDelta>()

	@JvmField
	var infoAddedEvent = Signal<LocationInfo>()
	@JvmField
	var infoRemovedEvent = Signal<LocationInfo>()
	private val infos = LinkedHashMap<String, LocationInfo>()
	/**
	 * Map keys are turned back into ids through LocationId.toId; the result is a new HashSet copy
	 * that does not follow later additions or removals.
	 */
	val ids: Set<String>
		get() {
			checkState()
			val result = HashSet<String>()
			for (key in getInfos().keys) {
				result.add(LocationId.toId(key))
			}
			return result
		}

	private val deltaListener = object : EventListener<Event?> {
		override fun onEvent(event: Event?) {
			checkState()
			// Assumes each event on an info's changeEvent is a DeltaEvent carrying a
			// LocationInfoDelta; any other type throws ClassCastException.
			val delta = (event as DeltaEvent).data as LocationInfoDelta
			pendingDeltas.add(delta)
			updateTimer.invalidate()
		}
	}

	fun requireInfo(id: String): LocationInfo {
		return checkNotNull(findInfo(id))
	}

	init {
		checkState()

		// This only logs a warning. Construction still goes ahead, and only getOrCreate stores an
		// instance, so a collection built directly is never returned by it.
		if (instance != null) {
			logWarning("LocationInfoCollection() called for the second time")
		}
		// Built-in Oxford location
		val content = parseJson("""        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }""").jsonObject
		// The info starts with null data and is filled by load; a false result means the embedded
		// JSON could not be read, which is treated as fatal.
		val info = LocationInfo(null)
		if (!info.load(content)) {
			throw RuntimeException("oxford data are broken")
		}
		addInfo(info)
	}

	private fun checkState() {
		if (!isDebug) return
		threadController().checkThread()
	}

	fun flushDeltas() {
		checkState()
		// This dispatches even when nothing is pending, which gives an event with an empty delta
		// list.
		val event = InfoDeltasEvent(pendingDeltas)
		pendingDeltas = ArrayList<LocationInfoDelta>()
		changeEvent.dispatch(DeltaEvent("change", event))
	}

	/**
	 * Returns the live map, so changes made through it skip addInfo and removeInfo and their
	 * events.
	 */
	fun getInfos(): MutableMap<String, LocationInfo> {
		checkState()
		return infos
	}

	fun getChangeEvent(): Signal<Event> {
		return changeEvent
	}

	fun findInfo(id: String?): LocationInfo? {
		checkState()
		if (id == null) {
			return null
		}
		return getInfos()[LocationId.toKey(id)]
	}

	fun addInfo(info: LocationInfo?) {
		checkState()
		if (info == null) {
			throw IllegalStateException("info is null")
		}
		val data = info.getData()
		var id = info.getId()
		// A leading "gn:" prefix is dropped from the key, so an id "gn:123" is stored under "123".
		if (id.indexOf("gn:") == 0) {
			id = id.substring(3)
		}
		// The city must already be in the singleton collection. If it is not, both ids are
		// recorded with ErrorReporter and the method throws before anything is stored or
		// dispatched.
		if (data.hasCity()) {
			val cityId = LocationId.normalize(data.getCityId())
			val cityInfo = getOrCreate().findInfo(cityId)
			if (cityInfo == null) {
				ErrorReporter.setString("locationId", info.getId())
				ErrorReporter.setString("cityId", cityId)
				throw IllegalStateException("cityInfo missing")
			}
		}
		getInfos()[id] = info
		info.changeEvent.add(deltaListener)
		infoAddedEvent.dispatch(info)
	}

	fun removeInfo(info: LocationInfo) {
		checkState()
		val id = checkNotNull(info.getId())
		val key = LocationId.toKey(id)
		// The listener is detached even when no entry is found. infoRemovedEvent fires only when
		// the map actually held the key.
		info.changeEvent.remove(deltaListener)
		val success = getInfos().remove(key) != null
		logInfo("LocationInfoCollection", "remove " + info.getId() + " success " + success)
		if (!success) return
		infoRemovedEvent.dispatch(info)
	}

	override fun toString(): String {
		checkState()
		var result = ""
		for (entry in getOrCreate().getInfos().entries) {
			val id = LocationId.toId(entry.key)
			val summary = entry.value.getSummary()
			val info = entry.value.toString()
			result += """
    $id, $summary
    ${StringUtil.prettify(info)}


    """.trimIndent()
		}
		return result
	}

	companion object {

		private var instance: LocationInfoCollection? = null

		@JvmStatic
		fun getInstance(): LocationInfoCollection {
			return getOrCreate()
		}

		/**
		 * Creates and stores the instance on the first call; later calls return the same object
		 * and check the thread when isDebug is on.
		 */
		fun getOrCreate(): LocationInfoCollection {
			var result = instance
			if (result == null) {
				result = LocationInfoCollection()
				instance = result
			}
			result.checkState()
			return result
		}
	}

}
