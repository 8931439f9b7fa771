/*
 * Downloads a location's details from the location server as a CompositeTask and merges them into
 * the shared LocationInfoCollection. doInit adds the primary JsonDownloadTask. When that task
 * finishes, handlePrimaryJson keeps the "l" node in primaryNode. If the node names a city that is
 * not registered, merging waits for a second download of the city. If the city's digest differs,
 * the city is downloaded again as well. handleCityNode adds or updates the city info first,
 * because addInfo requires the city to exist. applyPrimaryNode then merges the primary node, moves
 * the home city onto the city info, records new and newer items in the info's delta and flushes
 * the collection. The merged info is read through getInfo.
 */
package yo.lib.mp.model.location

import core.data.web.api.server.ServerConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.ErrorReporter
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.getObject
import rs.lib.mp.json.getString
import rs.lib.mp.json.jsonToString
import rs.lib.mp.locale.translate
import rs.lib.mp.logWarning
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.threadController
import rs.lib.mp.url.UrlEncoder
import rs.lib.mp.util.StringUtil

class LocationInfoDownloadTask(private val request: ServerLocationInfoRequest) : CompositeTask() {
	private var primaryTask: JsonDownloadTask? = null
	private var cityTask: JsonDownloadTask? = null
	private var info: LocationInfo? = null
	@JvmField
	var background = false
	private var primaryNode: JsonObject? = null
	@JvmField
	var maxCacheAge = Double.NaN
	@JvmField
	var tolerance = Float.NaN
	/**
	 * Set as soon as the primary task reports finish, whatever its outcome; it is read only in
	 * applyPrimaryNode's error message.
	 */
	private var primaryFinishCalled = false

	init {
		threadController().checkThread()
		name = "LocationInfoDownloadTask"
		label = "Loading location details..."
	}

	private val primaryFinishListener = object : Task.Callback {
		override fun onFinish(event: TaskEvent) {
			val task = event.getTask() as JsonDownloadTask
			primaryFinishCalled = true
			// A failed primary task simply returns and leaves the outcome to the composite. A null
			// JSON on success is reported first, then fails the JsonObject check below, so it is
			// reported again and ends the task with an error.
			if (!task.isSuccess) {
				return
			}
			if (task.getJson() == null) {
				ErrorReporter.setBoolean("task.isCancelled()", task.isCancelled)
				ErrorReporter.setString("task.getUri()", task.getUrl())
				ErrorReporter.report(IllegalStateException("task.getJson() is null, though task is success"))
			}
			val json = task.getJson()
			if (json !is JsonObject) {
				ErrorReporter.setString("text", task.getText())
				ErrorReporter.setString("url", task.getUrl())
				ErrorReporter.report(IllegalStateException("Not a json object"))
				errorFinish(RsError("error", translate("Error"), "Not a json object"))
				return
			}
			handlePrimaryJson(json.jsonObject)
		}

	}

	/**
	 * An item counts as new when previousItems has no equal item. It counts as changed when the
	 * equal previous item has a smaller age: a previous age of 3 against a new age of 5 marks it
	 * changed. In both cases it is added to the info's delta. Without previous items nothing is
	 * collected, so a newly created info reports no item changes.
	 */
	private fun collectChangedItems(info: LocationInfo, previousItems: Array<LocationInfoData.Item>?) {
		val newItems = info.getData().getItems()
		if (null == newItems || previousItems == null) {
			return
		}
		val delta = info.getDelta()
		val previousItemsList = listOf(*previousItems)
		for (newItem in newItems) {
			val index = previousItemsList.indexOf(newItem)
			if (index == -1) {
				// new item
				newItem.setNew(true)
				delta.getChangedItems().add(newItem)
			} else {
				val previousItem = previousItems[index]
				newItem.setChanged(false)
				if (previousItem.age < newItem.age) {
					newItem.setChanged(true)
					delta.getChangedItems().add(newItem)
				}
			}
		}
	}

	private val cityFinishListener = object : EventListener<Event?> {
		override fun onEvent(event: Event?) {
			val task = (event as TaskEvent).getTask() as JsonDownloadTask
			// A cancelled city download cancels this whole task. A failed one just returns, so the
			// primary node is never merged through this path.
			if (task.isCancelled) {
				if (!isCancelled) {
					cancel()
				}
				return
			}

			if (!task.isSuccess) {
				return
			}
			val json = task.getJson()?.jsonObject
			handleCityNode(json)
		}
	}

	private fun startCityTask(locationId: String) {
		// The city request copies background, no-cache and clientItem from the primary request, so
		// both URLs carry the same flags.
		val cityRequest = ServerLocationInfoRequest(locationId)
		cityRequest.background = request.background
		cityRequest.setNoCache(request.isNoCache())
		if (request.clientItem == null) {
			ErrorReporter.report(IllegalStateException("myRequest.clientItem missing"))
		}
		cityRequest.clientItem = request.clientItem
		val url = buildUrl(cityRequest)
		val task = JsonDownloadTask(url)
		task.setBackground(this.background)
		task.setUserCanRetryAfterError(userCanRetryAfterError)
		task.onFinishSignal.subscribe(cityFinishListener)
		// Unlike the primary task, which doInit only adds, this child is started here explicitly.
		add(task)
		task.start()
		cityTask = task
	}

	private fun handleCityNode(json: JsonObject?) {
		val locationJson = getObject(json, "l")
		if (json == null) throw IllegalStateException(("\n" +
			"     locationNode is null, myCityTask.url=${cityTask?.getUrl()}, json...\n" +
			"     $json\n" +
			"     ").trimIndent())
		val id = LocationId.normalize(getString(locationJson, "id"))
		var info = LocationInfoCollection.getOrCreate().findInfo(id)
		if (info != null) {
			// Previous items are captured before update so that collectChangedItems can compare
			// old and new ages.
			val previousItems = info.getData().getItems()
			info.getData().update(locationJson)
			info.getDelta().changed = true
			collectChangedItems(info, previousItems)
			info.notifyChanged()
		} else {
			val data = LocationInfoData(locationJson)
			info = LocationInfo(data)

			// addInfo is assuming the city info is already here
			LocationInfoCollection.getOrCreate().addInfo(info)
		}
		// Passing the city info lets applyPrimaryNode move the home city onto it.
		applyPrimaryNode(info)
	}

	private fun applyPrimaryNode(cityInfo: LocationInfo?) {
		val locationNode = primaryNode
		if (null == locationNode) throw IllegalStateException("myPrimaryLocationNode is null, request=$request, myOnPrimaryTaskFinishCalled=$primaryFinishCalled, myPrimaryTask.isSuccess()=${(primaryTask?.isSuccess ?: "null")}")
		val id = LocationId.normalize(getString(locationNode, "id"))
		// When normalize yields null, the node is reported and nothing is merged, so getInfo stays
		// null.
		if (id == null) {
			ErrorReporter.setString("request", request.toString())
			ErrorReporter.setString("node", jsonToString(primaryNode))
			ErrorReporter.report(IllegalStateException("LocationInfoDownloadTask.doFinish(), node.id is null"))
			return
		}
		var previousItems: Array<LocationInfoData.Item>? = null
		var info = LocationInfoCollection.getOrCreate().findInfo(id)
		if (info != null) {
			val data = info.getData()
			previousItems = data.getItems()
			data.update(locationNode)
			info.getDelta().changed = true
		} else {
			val data = LocationInfoData(locationNode)
			info = LocationInfo(data)
			LocationInfoCollection.getOrCreate().addInfo(info)
		}
		this.info = info
		// If the primary location carries a home city and the city info has none, the home city
		// moves to the city info and is cleared on the primary info.
		if (null != cityInfo) {
			val homeCity = info.getCity()
			if (null != homeCity && cityInfo.getCity() == null) {
				cityInfo.setCity(homeCity)
				info.setCity(null)
			}
		}
		collectChangedItems(info, previousItems)
		info.notifyChanged()
		// Flushing here sends this download's deltas at once instead of waiting for updateTimer.
		LocationInfoCollection.getOrCreate().flushDeltas()
	}

	private fun handlePrimaryJson(json: JsonObject?) {
		if (null == json) throw IllegalStateException("json is null")
		val locationJson = getObject(json, "l")
		val id = LocationId.normalize(getString(locationJson, "id"))
		if (null == id) {
			throw IllegalStateException(("\n" +
				"    id is null\n" +
				"    locationNode...\n" +
				"    ${jsonToString(locationJson)}, json...\n" +
				"    $json\n" +
				"    ").trimIndent())
		}
		primaryNode = locationJson
		val cityId = getString(locationJson, "city")
		val cityDigest = getString(locationJson, "e_city_digest")
		// For an unknown city, this returns and merging waits for handleCityNode. For a known city
		// with a different digest, a city download starts and the code still falls through to
		// merge now. A missing digest is only reported.
		if (cityId != null) {
			val cityInfo = LocationInfoCollection.getOrCreate().findInfo(cityId)
			if (cityInfo == null) {
				startCityTask(cityId)
				return
			}
			if (cityDigest != null) {
				if (cityInfo.getData().getCityDigest() != cityDigest) {
					startCityTask(cityId)
				}
			} else {
				ErrorReporter.setString("request", request.toString())
				ErrorReporter.report(IllegalStateException("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing"))
			}
		}
		applyPrimaryNode(null)
	}

	/**
	 * Only builds and adds the primary task; primaryFinishListener drives every later step.
	 */
	override fun doInit() {
		val url = buildUrl(request)
		val task = JsonDownloadTask(url)
		task.setBackground(this.background)
		task.setUserCanRetryAfterError(userCanRetryAfterError)
		task.onFinishCallback = primaryFinishListener
		add(task)
		primaryTask = task
	}

	fun getInfo(): LocationInfo? {
		return info
	}

	fun getRequest(): ServerLocationInfoRequest {
		return request
	}

	companion object {
		/**
		 * An id takes precedence over coordinates, so a request with both sends only "&id=" plus
		 * the URL-encoded id. "&detail=full" is added only for API versions below 2. no_cache gets
		 * a fresh unique value on every call, so each no-cache URL differs.
		 */
		private fun buildUrl(request: ServerLocationInfoRequest): String {
			val sb = ServerConfig.locationServer.createUrlBuilder()
			if (ServerConfig.apiVersion < 2) {
				sb.append("&detail=full")
			}
			val id = request.getId()
			if (id != null) {
				val encoded = UrlEncoder.encode(id)
				sb.append("&id=")
				sb.append(encoded)
			} else if (request.hasCoordinates()) {
				sb.append("&lat=")
				sb.append(CoordinateFormat.format(request.getLatitude()))
				sb.append("&lon=")
				sb.append(CoordinateFormat.format(request.getLongitude()))
			} else {
				logWarning("poor ServerLocationInfoRequest")
			}
			if (request.background) {
				sb.append("&background")
			}
			if (request.isNoCache()) {
				val bust = StringUtil.uniqueId()
				sb.append("&no_cache=")
				sb.append(bust)
			}
			if (request.clientItem != null) {
				sb.append("&citem=${request.clientItem}")
			}
			sb.append("&output=json&format=2")
			sb.append(ServerConfig.locationServer.getUrlSuffix())
			return sb.toString()
		}
	}

}
