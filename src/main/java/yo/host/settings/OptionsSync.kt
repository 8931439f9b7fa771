/*
 * Keeps the host model and the persisted Options JSON in step, in both directions. load() runs a
 * one-time restore that moves legacy locations into the repository, reads favorites, recents,
 * home, units, widgets and weather, and then purges locations nothing uses. attach() registers
 * listeners so later changes flow back. Location manager changes rewrite the favorite and recent
 * lists, location info deltas update LandscapeInfoCollection flags, weather changes go through
 * WeatherOptionsSaver, and the Options before-save event writes the unit system and widgets. Reads
 * use Options.getRead() and writes use Options.getWrite(), and org.json and kotlinx trees are
 * converted by serializing to a string and parsing again.
 */
package yo.host.settings

import android.text.TextUtils
import base.common.AppLog
import base.common.AppThreads
import base.common.ReadMode
import base.common.json.JsonHelper
import core.lib.mp.model.landscape.LandscapeServer
import core.lib.mp.model.weather.WeatherManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.RsSystem
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.unit.UnitManager
import rs.lib.util.RsUtil
import yo.host.Host
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.location.database.LocationRepository
import yo.lib.model.repository.Options
import yo.lib.model.repository.YoRepository
import yo.lib.mp.model.location.LocationIdUtil
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDelta
import yo.lib.mp.model.location.LocationManager
import yo.wallpaper.prefs.WallpaperPrefs
import yo.widget.WidgetInfos

/**
 * Syncs model state with Options json
 */

class OptionsSync(private val model: HostModel) {

    /**
     * Registered on Options.getRead().onBeforeSave in attach(), so the unit system and widgets are
     * written into the options JSON only just before a save, not on every change. saveOptions()
     * calls no invalidate() and relies on the save already under way.
     */
    private val onOptionsBeforeSave = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            saveOptions()
        }
    }

    /**
     * Registered on the location manager's onChange. Every change rewrites both favoriteLocations
     * and recentLocations in full, then removes any leftover legacy "locations" node.
     */
    private val onLocationManagerChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            AppThreads.get().mainThread.checkThread()
            saveLocationLists()
            dropLegacyLocations()
        }
    }

    /**
     * Saves weather settings to Options
     */

    private val weatherListener = WeatherOptionsSaver()

    /**
     * Registered on the LocationInfoCollection change event. Each info delta's landscape list is
     * folded into LandscapeInfoCollection by applyLandscapeInfoDelta, one delta at a time, before
     * the legacy locations node is dropped.
     */
    private val onLocationInfosChanged = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            RsSystem.getThreadController().checkThread()
            // The event must be a DeltaEvent carrying a LocationInfoCollection.InfoDeltasEvent,
            // otherwise these casts throw.
            val event = value as DeltaEvent
            val delta = event.delta as LocationInfoCollection.InfoDeltasEvent
            Logger.log("onLocationInfoCollectionChange(), delta...\n$delta")
            val list = delta.infoDeltas
            for (item in list) {
                applyLandscapeInfoDelta(item)
            }
            // Runs after all deltas are applied. Once the node has been removed, later calls find
            // nothing and do nothing.
            dropLegacyLocations()
        }
    }

    /**
     * Removes the legacy "locations" node, the one importLocations() reads, from the options JSON.
     * It writes only when Options.getRead() still has that node, so invalidate() is called only
     * when something was actually removed.
     */
    private fun dropLegacyLocations() {
        val read = Options.getRead()
        val node = JsonHelper.getObject(read.getJson(), "locations")
        if (node != null) {
            AppLog.info("Options", "handleLocationInfosUpdate: dropping locations node")
            val write = Options.getWrite()
            JsonHelper.remove(write.getJson(), "locations")
            Options.getWrite().invalidate()
        }
    }


    /**
     * Copies per-landscape flags from one location delta onto the shared LandscapeInfo objects.
     * isNew wins over isReloadPending, so an item carrying both has only isNew handled and keeps
     * isReloadPending set. The item's own flag is cleared as it is copied, so the same item seen
     * again carries no flag.
     */
    private fun applyLandscapeInfoDelta(delta: LocationInfoDelta) {
        val geo = Host.geti().model.locationManager
        val collection = LandscapeInfoCollection.geti()

        for (item in delta.landscapes) {
            val id = item.id
            // Server and local landscape ids can differ, and the collection is keyed by the
            // resolved local id.
            val localId = LandscapeServer.resolveLandscapeId(id)
            var info = collection.get(localId)
            if (info == null){
                info = LandscapeInfo(localId)
                // Missing infos are created here, so every landscape in the delta ends up with an
                // entry, even one with neither flag set.
                collection.put(info)
            }
            if (item.isNew) {
                Logger.log("isNew, id=$id")
                item.isNew = false
                info.isNew = true
                // isNotified is reset only when this delta's location is the home as resolved by
                // the location manager. New landscapes of other locations keep their isNotified
                // value.
                if (geo.resolveHomeId() == delta.locationId) {
                    info.isNotified = false
                }
            } else if (item.isReloadPending) {
                Logger.log("isReloadPending, id=$id")
                item.isReloadPending = false
                info.isRedownloadPending = true
            }
            // Each info is applied as soon as its flags are set. The collection itself is applied
            // once, after the loop.
            info.apply()
        }
        collection.apply()
    }

    /**
     * Drop locations unused by UI from repo.
     */
    private fun purgeUnusedLocations() {
        val set = model.collectUsedLocationIds()
        val collection = LocationInfoCollection.getInstance()

        val infos = collection.getInfos()
        val unusedIds = ArrayList<String>()
        // Each map key is normalized before the checks, so unusedIds holds normalized ids. The
        // removal loop turns them back into info keys with toInfoKey().
        for (key in infos.keys) {
            val localId = LocationIdUtil.normalizeId(key)
            if (set.contains(localId)) {
                continue
            }
            // The hard-coded id 2640729 is never purged, even when nothing references it.
            // assignDefaultHome() relies on an info for that same id being present.
            if (LocationIdUtil.normalizeId("2640729") == LocationIdUtil.normalizeId(localId)) {
                // keep Oxford
                continue
            }
            unusedIds.add(localId)
        }
        AppLog.infoFormat("Options", "purgeLocations: unused %d of %d", unusedIds.size, infos.size)
        // With nothing unused, the method returns before the collection or repository is touched.
        if (unusedIds.isEmpty()) {
            return
        }
        for (localId in unusedIds) {
            val id = LocationIdUtil.toInfoKey(localId)
            // The non-null cast requires toInfoKey() of the normalized id to give back a key
            // present in the map. If it doesn't, the cast fails.
            val info = infos.get(id) as LocationInfo
            AppLog.log("location purged, id=$id")
            collection.removeInfo(info)
            // If a removed info carries server id gn:2640729, the exception is thrown after
            // removeInfo() and before the repository call, so that batch's repository entities
            // stay in place.
            if (info.serverInfo.id == "gn:2640729") throw IllegalStateException("removing Oxford")
        }
        val repository = YoRepository.geti()
        // Repository entities are deleted in one batch, by normalized id, after all of them have
        // left the collection.
        repository.locationRepository.removeEntities(unusedIds)
    }

    /**
     * Startup restore, run through load(), where order matters. Locations are imported and stored
     * to the database first, then favorites and recents are read, then the home is resolved and
     * checked. Units, widgets and weather follow, and the purge runs last. A JSONException from
     * any step is rethrown as a RuntimeException, so a malformed options file stops the load.
     */
    private fun readFromOptions() {
        try {
            val migrationFromOptionsNeeded = LocationRepository.migrationFromOptionsNeeded()
            AppLog.infoFormat(
                "Options",
                "readFromOptions: migrate locations from options %b",
                migrationFromOptionsNeeded
            )
            // Legacy locations are read into LocationInfoCollection and then written to the
            // database, only when the repository reports a migration is needed.
            if (migrationFromOptionsNeeded) {
                importLocations()
                val repository = YoRepository.geti()
                repository.locationRepository.storeLocationInfosToDb()
            }
            restoreRecentAndFavorites()
            val home = model.locationManager.resolveHomeId()
            Host.geti().locationsHelper.start()
            // If the resolved home id has no info after the restore, the id is attached to the
            // crash report, the condition is logged as an exception, and the home is reset to the
            // built-in default.
            if (LocationInfoCollection.getInstance().findInfo(home) == null) {
                CrashReporter.setString("homeId", home)
                CrashReporter.logException(
                    IllegalStateException("homeInfo is null, Oxford assigned")
                )
                assignDefaultHome()
            }
            restoreUnitSystem()
            restoreWidgets()
            restoreWeather()
            // The purge comes after every restore step. Moving it earlier would compute the
            // used-id set before favorites, recents, home and widgets are read in.
            purgeUnusedLocations()
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }


    /**
     * Builds LocationInfo objects from the legacy "locations/location" array and adds them to
     * LocationInfoCollection. When the array is absent, a built-in list of six entries, each
     * marked "demo": "true", is parsed instead. Entries are keyed by the local id parsed from
     * server.id, so a later entry with the same id replaces an earlier one.
     */
    @Throws(JSONException::class)
    private fun importLocations() {
        val read = Options.getRead()
        var locationArray = JsonHelper.getArray(read.getJson(), "locations/location")
        if (locationArray == null) {
            // The default is plain JSON whose top-level "location" array is taken. It has the same
            // shape as the stored node, so the loop below handles both alike.
            locationArray = JSONObject(
                "{\n" +
                        "\t\t\"location\" :[\n" +
                        "\t\t{\n" +
                        "         \"landscape\": \"com.yowindow.town\",\n" +
                        "\t\t  \"demo\": \"true\",\n" +
                        "         \"server\": {\n" +
                        "             \"id\": \"gn:3067696\",\n" +
                        "             \"name\": \"Prague\",\n" +
                        "             \"path\": \"3077311/3067695/3067696\",\n" +
                        "             \"latitude\": \"50.09\",\n" +
                        "             \"longitude\": \"14.42\",\n" +
                        "             \"e_time_zone\": \"2:00\",\n" +
                        "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
                        "             \"icao_id\": \"LKKB\",\n" +
                        "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
                        "            }\n" +
                        "        },\n" +
                        "        {\n" +
                        "\t\t     \"demo\": \"true\",\n" +
                        "            \"server\": {\n" +
                        "\"icao_distance\": \"1.82548\",\n" +
                        "\"id\": \"5128581\",\n" +
                        "\"latitude\": \"40.71\",\n" +
                        "\"longitude\": \"-74.01\",\n" +
                        "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
                        "\"p\": \"8175133\",\n" +
                        "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n" +
                        "\"elevation\": \"57\",\n" +
                        "\"e_time_zone\": \"-5:00\",\n" +
                        "\"path\": \"6252001/5128638/5128581\",\n" +
                        "\"landscapes\": {\n" +
                        "\"l\": [\n" +
                        "{\n" +
                        "\"id\": \"640\",\n" +
                        "\"name\": \"Empire State Building\",\n" +
                        "\"v\": \"9\",\n" +
                        "\"geoname_id\": \"5128581\"\n" +
                        "},\n" +
                        "{\n" +
                        "\"id\": \"150\",\n" +
                        "\"name\": \"Liberty Statue\",\n" +
                        "\"geoname_id\": \"5128581\"\n" +
                        "},\n" +
                        "{\n" +
                        "\"id\": \"203\",\n" +
                        "\"name\": \"Lower Manhattan\",\n" +
                        "\"geoname_id\": \"5128581\"\n" +
                        "},\n" +
                        "{\n" +
                        "\"geoname_id\": \"5128581\",\n" +
                        "\"name\": \"New York skyline\",\n" +
                        "\"id\": \"204\"\n" +
                        "},\n" +
                        "{\n" +
                        "\"id\": \"210\",\n" +
                        "\"name\": \"Brooklyn Bridge\",\n" +
                        "\"geoname_id\": \"5128581\"\n" +
                        "},\n" +
                        "{\n" +
                        "\"id\": \"147\",\n" +
                        "\"name\": \"Chrysler Building\",\n" +
                        "\"geoname_id\": \"5128581\"\n" +
                        "}\n" +
                        "]\n" +
                        "},\n" +
                        "\"country_name\": \"United States\",\n" +
                        "\"icao_name\": \"MANHATTAN/DWNTWN\",\n" +
                        "\"name\": \"New York\",\n" +
                        "\"icao_id\": \"KJRB\"\n" +
                        "}\n" +
                        "\t\t  },\n" +
                        "         {\n" +
                        "             \"landscape\": \"com.yowindow.valley\",\n" +
                        "\t\t      \"demo\": \"true\",\n" +
                        "             \"server\": {\n" +
                        "                 \"id\": \"gn:2775220\",\n" +
                        "                 \"name\": \"Innsbruck\",\n" +
                        "                 \"path\": \"2782113/2763586/2775220\",\n" +
                        "                 \"latitude\": \"47.26\",\n" +
                        "                 \"longitude\": \"11.39\",\n" +
                        "                 \"e_time_zone\": \"2:00\",\n" +
                        "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
                        "                 \"icao_id\": \"LOWI\",\n" +
                        "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
                        "                 \"currentProviderId\": \"metar\",\n" +
                        "                 \"forecastProviderId\": \"yrno\"\n" +
                        "             }\n" +
                        "         },\n" +
                        "\n" +
                        "\n" +
                        "        {\n" +
                        "            \"landscape\": \"com.yowindow.oriental\",\n" +
                        "\t\t     \"demo\": \"true\",\n" +
                        "\t\t    \"server\": {\n" +
                        "                \"id\": \"gn:1850147\",\n" +
                        "                \"name\": \"Tokyo\",\n" +
                        "                \"path\": \"1861060/1850144/1850147\",\n" +
                        "                \"latitude\": \"35.61\",\n" +
                        "                \"longitude\": \"139.58\",\n" +
                        "                \"e_time_zone\": \"9:00\",\n" +
                        "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                        "                \"icao\": \"RJTT\",\n" +
                        "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
                        "            }\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"landscape\": \"com.yowindow.seaside\",\n" +
                        "\t\t     \"demo\": \"true\",\n" +
                        "\t\t    \"server\": {\n" +
                        "                \"id\": \"gn:5368361\",\n" +
                        "                \"name\": \"Los Angeles\",\n" +
                        "                \"path\": \"6252001/5332921/5368361\",\n" +
                        "                \"latitude\": \"34.05\",\n" +
                        "                \"longitude\": \"-118.24\",\n" +
                        "                \"e_time_zone\": \"-8:00\",\n" +
                        "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                        "                \"icao\": \"KCQT\",\n" +
                        "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
                        "            }\n" +
                        "        },\n" +
                        "        {\n" +
                        "  \"demo\": \"true\",\n" +
                        "  \"server\": {\n" +
                        "    \"id\": \"2643743\",\n" +
                        "    \"name\": \"London\",\n" +
                        "    \"path\": \"2635167/6269131/2643743\",\n" +
                        "    \"latitude\": \"51.51\",\n" +
                        "    \"longitude\": \"-0.13\",\n" +
                        "    \"p\": \"7556900\",\n" +
                        "    \"elevation\": \"25\",\n" +
                        "    \"country_name\": \"United Kingdom\",\n" +
                        "    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n" +
                        "    \"e_time_zone\": \"01:00\",\n" +
                        "    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
                        "    \"feature_code\": \"PPLC\",\n" +
                        "    \"icao_id\": \"EGRB\",\n" +
                        "    \"landscapes\": {\n" +
                        "        \"l\": [\n" +
                        "        {\n" +
                        "            \"id\": \"1717\",\n" +
                        "                \"v\": \"2\",\n" +
                        "            \"name\": \"Shard and Bridge Tower\",\n" +
                        "            \"geoname_id\": \"2643743\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"id\": \"558\",\n" +
                        "                \"geoname_id\": \"2643743\",\n" +
                        "            \"v\": \"3\",\n" +
                        "            \"name\": \"Parliament\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"name\": \"Saint Paul Cathedral\",\n" +
                        "                \"v\": \"3\",\n" +
                        "            \"geoname_id\": \"2643743\",\n" +
                        "            \"id\": \"504\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"geoname_id\": \"2643743\",\n" +
                        "                \"v\": \"2\",\n" +
                        "            \"name\": \"Ayuntamiento\",\n" +
                        "            \"id\": \"1852\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"id\": \"506\",\n" +
                        "                \"geoname_id\": \"2643743\",\n" +
                        "            \"name\": \"Tower Bridge\",\n" +
                        "            \"v\": \"3\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"id\": \"505\",\n" +
                        "                \"geoname_id\": \"2643743\",\n" +
                        "            \"v\": \"2\",\n" +
                        "            \"name\": \"Tower\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"v\": \"2\",\n" +
                        "                \"name\": \"London skyline\",\n" +
                        "            \"geoname_id\": \"2643743\",\n" +
                        "            \"id\": \"502\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"geoname_id\": \"2643743\",\n" +
                        "                \"name\": \"Buckingham Palace\",\n" +
                        "            \"v\": \"2\",\n" +
                        "            \"id\": \"501\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"id\": \"1851\",\n" +
                        "                \"name\": \"North Bank\",\n" +
                        "            \"v\": \"2\",\n" +
                        "            \"geoname_id\": \"2643743\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"name\": \"The Shard 2\",\n" +
                        "                \"geoname_id\": \"2643743\",\n" +
                        "            \"id\": \"2223\"\n" +
                        "        }\n" +
                        "]\n" +
                        "    }\n" +
                        "    }\n" +
                        "    }\n" +
                        "]\n" +
                        "       }"
            ).getJSONArray("location")
        }
        val infos = HashMap<String, LocationInfo>()
        for (i in 0 until locationArray!!.length()) {
            val locationNode = locationArray.getJSONObject(i)
            val localId =
                LocationIdUtil.parseId(JsonHelper.getAttribute(JsonHelper.getChild(locationNode, "server", false), "id"))
            // Each org.json node is serialized and reparsed as a kotlinx JsonObject, the type
            // LocationInfo.readJson is given here.
            val info = LocationInfo(null)
            val json = JsonHelper.toJsonString(locationNode)
            info.readJson(JsonUtil.parse(json).jsonObject)
            infos[localId] = info
        }
        // HashMap order is unspecified, so a city may be added through one of its districts before
        // its own turn. The findInfo() check before addInfo() keeps it from being added twice.
        for ((key, value) in infos) {
            val serverInfo = value.serverInfo
            // A district needs its city in the collection. If the collection lacks the city, it is
            // taken from this import. If the import lacks it too, the gap is reported and the
            // district is skipped and never added.
            if (serverInfo.isDistrict) {
                val localId = LocationIdUtil.parseId(serverInfo.cityId)
                if (LocationInfoCollection.getInstance().findInfo(localId) == null) {
                    val cityInfo = infos[localId]
                    if (cityInfo == null) {
                        CrashReporter.setString("id", key)
                        CrashReporter.setString("cityId", localId)
                        CrashReporter.logException(IllegalStateException("cityInfo missing"))
                        continue
                    } else {
                        LocationInfoCollection.getInstance().addInfo(cityInfo)
                    }
                }
            }
            // Every map entry gets the main-thread controller. A city added earlier through the
            // district branch gets it when its own entry comes up, since it is the same object.
            value.setThreadController(AppThreads.get().mainThread)
            if (LocationInfoCollection.getInstance().findInfo(key) == null) {
                LocationInfoCollection.getInstance().addInfo(value)
            }
        }
    }

    /**
     * Restores the location manager's favorite and recent lists from Options, with built-in
     * defaults as fallback. If no favorites are stored, defaults are used for favorites, and also
     * for recents when those are missing too. If both are stored, each is read as is. If favorites
     * are stored but recents are missing, recents are imported from the favorites; for example, a
     * file with only favoriteLocations takes the else branch.
     */
    private fun restoreRecentAndFavorites() {
        val read = Options.getRead()
        val geo = model.locationManager
        // Both nodes are converted from org.json to kotlinx by going through a JSON string.
        val recentNode = JsonHelper.findNode(read.getJson(), "recentLocations") as JSONObject?
        val favoritesNode = JsonHelper.findNode(read.getJson(), "favoriteLocations") as JSONObject?
        var recent: JsonObject? = JsonUtil.parseObjectOrNull(JsonHelper.toJsonString(recentNode))
        var favorites: JsonObject? = JsonUtil.parseObjectOrNull(JsonHelper.toJsonString(favoritesNode))
        val hasFavorites = favoritesNode != null

        // This is true when favorites are missing or recents are present. Only the case of stored
        // favorites with no recents reaches the else branch.
        if (!hasFavorites || recentNode != null) {
            if (recent == null) {
                // Default recents are six location entries given by id.
                recent = JsonUtil.parse("\t\t    {\t\t" +
                        "      location: [ \t\t\t\t" +
                        "{id:\"gn:3067696\"},\n" +
                        "\t\t\t\t{id:\"gn:5128581\"},\n" +
                        "\t\t\t\t{id:\"gn:2775220\"},\n" +
                        "\t\t\t  \t{ id:\"gn:1850147\"},\n" +
                        "\t\t\t  \t{ id:\"gn:5368361\"},\n" +
                        "\t\t      \t{ id:\"gn:2643743\"}\n" +
                        "\t\t\t\t]\n" +
                        "\t\t    }").jsonObject
            }
            if (!hasFavorites) {
                // Default favorites use the same six ids as the default recents.
                favorites = JsonUtil.parse("\t\t    {\t\t" +
                        "      location: [ \t\t\t\t" +
                        "{id:\"gn:3067696\"},\n" +
                        "\t\t\t\t{id:\"gn:5128581\"},\n" +
                        "\t\t\t\t{id:\"gn:2775220\"},\n" +
                        "\t\t\t  \t{ id:\"gn:1850147\"},\n" +
                        "\t\t\t  \t{ id:\"gn:5368361\"},\n" +
                        "\t\t      \t{ id:\"gn:2643743\"}\n" +
                        "\t\t\t\t]\n" +
                        "\t\t    }").jsonObject
            }
            geo.readRecentLocations(recent)
        } else {
            // favorites stored, recents missing
            geo.importRecentLocations(
                favorites,
                ReadMode.DEFAULT
            )
        }

        // Favorites are read in every case, after recents, and the manager is applied once for
        // both.
        geo.readFavoriteLocations(favorites)
        geo.apply()
    }

    /**
     * Restores the selected unit system from the "unitSystem" node, for example
     * {"selected":"custom","customUnitSystem":{...}}. With no stored id it uses the manager's
     * default; with an unknown id it falls back to "us", and it throws if "us" is unknown too.
     * Custom values are read only when the final id is "custom", so a stored unknown id never
     * reaches them.
     */
    @Throws(JSONException::class)
    private fun restoreUnitSystem() {
        val options = Options.getRead()
        val json = options.getJson()

        val nodeString = JsonHelper.toJsonString(JsonHelper.getObject(json, "unitSystem"))
        var node: JsonElement? = null
        val id = if (nodeString != null) {
            node = JsonUtil.parse(nodeString)
            JsonUtil.getString(node, "selected")
        } else null

        var finalId = id ?: UnitManager.get().getDefaultSystemId()
        var system = UnitManager.get().findSystem(finalId)
        if (system == null) {
            AppLog.warning("Unexpected unit system, id=$finalId")
            finalId = "us"
            system = UnitManager.get().findSystem(finalId)
                ?: throw IllegalStateException("Required value was null.")
        }

        // With no stored node, even a default id of "custom" skips this block. With a node that
        // lacks customUnitSystem, only a warning is logged and the custom system is not read.
        if (finalId == "custom" && node != null) {
            val customNode = JsonUtil.getObject(node, "customUnitSystem")
            if (customNode == null) {
                AppLog.warning("customUnitSystem node missing")
            } else {
                system.readJson(customNode)
                system.apply()
            }
        }

        // Selection happens last, after any custom values have been read and applied.
        UnitManager.get().selectSystem(finalId)
    }

    /**
     * Loads the "weather" node written by WeatherOptionsSaver into WeatherManager. With no node,
     * WeatherManager is left as it is.
     */
    private fun restoreWeather() {
        val options = Options.getRead()
        val weatherManager = WeatherManager.geti()
        val weatherJson = JsonHelper.stringify(JsonHelper.findNode(options.getJson(), "weather") as JSONObject?)
        if (weatherJson != null) {
            weatherManager.readJson(JsonUtil.parse(weatherJson).jsonObject)
        }
    }

    /**
     * Passes the "widgets" node, or null when it is absent, straight to the widget infos; readJson
     * handles the null case.
     */
    @Throws(JSONException::class)
    private fun restoreWidgets() {
        val options = Options.getRead()
        val widgetManager = model.widgetInfos
        val node = JsonHelper.findNode(options.getJson(), "widgets") as JSONObject?
        widgetManager.readJson(node)
    }

    /**
     * Makes location 2640729 the home. The geo location info gets that id and the earth position
     * from the location's server info, geolocation is turned off, any fixed home is cleared and
     * HOME is selected. It relies on LocationInfoCollection holding an info for that id, which
     * purgeUnusedLocations() never removes.
     */
    private fun assignDefaultHome() {
        val geo = model.locationManager
        val localId = LocationIdUtil.normalizeId("2640729")
        val geoInfo = geo.geoLocationInfo
        geoInfo.setLocationId(localId)
        val info = LocationInfoCollection.getInstance().requireInfo(localId)
        val serverInfo = info.serverInfo
        val center = serverInfo.earthPosition
        geoInfo.setEarthPosition(center.latitude, center.longitude)
        // geoInfo is applied before the manager's own changes, and the manager is applied once at
        // the end.
        geoInfo.apply()
        geo.setGeoLocationEnabled(false)
        geo.setFixedHomeId(null)
        geo.selectLocation(LocationManager.HOME)
        geo.apply()
    }

    /**
     * Rewrites favoriteLocations and recentLocations in the options JSON from the location
     * manager. Each list is written into a kotlinx map, serialized, parsed into an org.json node
     * and put in place of the old one. One invalidate() at the end covers both lists, and unlike
     * saveWidgets(), a missing options JSON throws here.
     */
    private fun saveLocationLists() {
        val write = Options.getWrite()
        if (write.getJson() == null) {
            throw IllegalStateException("Options.getJson() is null")
        }

        val geo = model.locationManager

        // favorite locations
        val favoritesMap = LinkedHashMap<String, JsonElement>()
        geo.writeFavoriteLocations(favoritesMap)

        val favoritesJson = JsonUtil.toJsonString(JsonObject(favoritesMap))
        val favoritesNode = JsonHelper.parse(favoritesJson)

        JsonHelper.remove(write.getJson(), "favoriteLocations")
        JsonHelper.put(write.getJson(), "favoriteLocations", favoritesNode)

        // recent locations
        val recentMap = LinkedHashMap<String, JsonElement>()
        geo.writeRecentLocations(recentMap)

        val recentJson = JsonUtil.toJsonString(JsonObject(recentMap))
        JsonHelper.remove(write.getJson(), "recentLocations")
        val recentNode = JsonHelper.parse(recentJson)

        JsonHelper.put(write.getJson(), "recentLocations", recentNode)

        write.invalidate()
    }

    /**
     * Writes the selected unit system back as the "unitSystem" node, in the shape
     * restoreUnitSystem() reads: {"selected": id}, plus "customUnitSystem" when the id is
     * "custom". It calls no invalidate(), and its only caller here is saveOptions().
     */
    @Throws(JSONException::class)
    private fun saveUnitSystem() {
        val node = LinkedHashMap<String, JsonElement>()
        val system = UnitManager.get().getSelectedSystem()
        val id = system.getId()
        JsonUtil.putString(node, "selected", id)
        if (RsUtil.equal(id, "custom")) {
            val systemNode = LinkedHashMap<String, JsonElement>()
            node["customUnitSystem"] = JsonObject(systemNode)
            system.writeJson(systemNode)
        }
        val rootJson = JsonUtil.toJsonString(JsonObject(node))
        val json = JsonHelper.parse(rootJson)

        val options = Options.getWrite()
        JsonHelper.remove(options.getJson(), "unitSystem")
        JsonHelper.put(options.getJson(), "unitSystem", json)
    }

    /**
     * Replaces the "widgets" node with a new object filled by the widget infos. A missing options
     * JSON is reported to the crash reporter and the save is skipped without an exception.
     */
    @Throws(JSONException::class)
    private fun saveWidgets() {
        val options = Options.getWrite()
        if (options.getJson() == null) {
            CrashReporter.logException(IllegalStateException("options.getJson() is null, skipped"))
            return
        }

        val widgetManager: WidgetInfos = model.widgetInfos

        JsonHelper.remove(options.getJson(), "widgets")
        val widgetsNode = JSONObject()
        options.getJson().put("widgets", widgetsNode)
        widgetManager.writeJson(widgetsNode)
    }

    /**
     * Public entry for the startup restore; all the work is in readFromOptions().
     */
    fun load() {
        readFromOptions()
    }

    /**
     * Registers the four listeners. Until this runs, changes to locations, location infos or
     * weather, and options saves, don't reach this class. It also marks the landscape info
     * collection's init as complete.
     */
    fun attach() {
        model.locationManager.onChange.add(onLocationManagerChange)
        LocationInfoCollection.getInstance().getChangeEvent().add(onLocationInfosChanged)
        WeatherManager.geti().onChange.add(weatherListener)
        Options.getRead().onBeforeSave.add(onOptionsBeforeSave)
        LandscapeInfoCollection.geti().initComplete()
    }

    /**
     * Rewrites landscape ids after an id change, using landscapeIdMap from old id to new. It
     * checks every location info, then the geo location info, then the wallpaper prefs. For
     * example, with {"a" -> "b"}, a location using "a" gets "b", while one using "c" is left
     * alone.
     */
    fun migrateLandscapeIds(landscapeIdMap: Map<String?, String?>) {
        AppLog.info("Options", "updateLandscapeReferences")
        RsUtil.assertMainThread()

        val locationInfoCollection = LocationInfoCollection.getInstance()
        var touched = false

        // 1. Update per-location landscape IDs
        for (locationId in locationInfoCollection.ids) {
            val info = locationInfoCollection.requireInfo(locationId)
            val currentLandscapeId = info.landscapeId

            // On a Map, `in` checks keys, so a key mapped to null still matches and sets
            // landscapeId to null. An info with a null landscapeId matches only if the map has a
            // null key.
            if (currentLandscapeId in landscapeIdMap) {
                info.landscapeId = landscapeIdMap[currentLandscapeId]
                AppLog.infoFormat(
                    "Options",
                    "updateLandscapeReferences: updating landscapeId=%s, locationId=%s",
                    currentLandscapeId,
                    locationId
                )
                info.apply()
                touched = true
            }
        }

        // 2. Update landscape ID in geo location info
        val geo = Host.geti().model.locationManager
        val homeInfo = geo.geoLocationInfo
        val homeLandscapeId = homeInfo.landscapeId

        if (homeLandscapeId in landscapeIdMap) {
            homeInfo.landscapeId = landscapeIdMap[homeLandscapeId]
            AppLog.infoFormat(
                "Options",
                "updateLandscapeReferences: updating landscapeId=%s in geolocation",
                homeLandscapeId
            )
            homeInfo.apply()
            touched = true
        }

        // The location manager is marked and applied once, only when at least one location or the
        // geo info changed. Wallpaper changes don't count.
        if (touched) {
            geo.markLocationsChanged()
            geo.apply()
        }

        // 3. Wallpaper-related update
        val wallpaperLandscapeId = WallpaperPrefs.landscapeId
        // An empty or null wallpaper id is never looked up.
        val needWallpaperUpdate = !TextUtils.isEmpty(wallpaperLandscapeId)

        if (needWallpaperUpdate && wallpaperLandscapeId in landscapeIdMap) {
            // The cast needs a non-null mapped value; a key mapped to null fails here.
            WallpaperPrefs.landscapeId = landscapeIdMap[wallpaperLandscapeId] as String
        }
    }

    /**
     * Called by the before-save listener. Units are saved before widgets, and a JSONException is
     * logged, not thrown. One thrown by saveUnitSystem() also skips saveWidgets().
     */
    fun saveOptions() {
        try {
            saveUnitSystem()
            saveWidgets()
        } catch (e: JSONException) {
            AppLog.warning(Logger.stackTrace(e))
        }
    }

}
