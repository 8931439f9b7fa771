/*
 * Checks what the app does on its first start and what it keeps when started again over the same
 * files. Each test starts the host through TestApp, which first waits for the last start's work to
 * finish. editOptions rewrites options.json between starts to set up stored states, and tearDown
 * clears the static location collection so tests do not see each other's infos.
 */
package yo.host

import app.core.weather.model.current.CurrentWeather
import core.lib.mp.model.weather.WeatherManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.unit.UnitManager
import yo.lib.model.database.OptionsDatabase
import yo.lib.model.repository.Options
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * These are the default favorites and recents in their order; the first-start test compares
     * whole lists, so order matters.
     */
    private val demoIds = listOf("gn:3067696", "gn:5128581", "gn:2775220", "gn:1850147", "gn:5368361", "gn:2643743")

    @After
    fun tearDown() = TestApp.reset()

    private fun optionsFile(host: Host) = File(host.filesDir, "options.json")

    /** Rewrites the stored settings, as another version of the app might have left them. */
    private fun editOptions(host: Host, edit: JSONObject.() -> Unit) {
        // Running the main looper first lets pending saves reach options.json, so the file read
        // holds the last state the app saved.
        TestApp.idle()
        val json = JSONObject(optionsFile(host).readText())
        json.edit()
        optionsFile(host).writeText(json.toString())
    }

    @Test
    fun firstStartLoadsDemoLocationsAndOxford() {
        ShadowLog.clear()
        val host = TestApp.start()
        val collection = LocationInfoCollection.getInstance()
        // The extra id is the home the start-up assigns, as the assertions below show.
        for (id in demoIds + "gn:2640729") assertNotNull(id, collection.findInfo(id))
        val manager = host.model.locationManager
        assertEquals(demoIds, manager.favoriteIds)
        assertEquals(demoIds, manager.recentIds)
        assertEquals("gn:2640729", manager.resolveHomeId())
        // Exactly one report names Oxford as the fallback home. ShadowLog is cleared at the top so
        // earlier logs do not count.
        assertEquals(1, ShadowLog.getLogsForTag("ErrorReporter").count { it.throwable?.message == "homeInfo is null, Oxford assigned" })
        // Every info in memory has exactly one database row.
        assertEquals(collection.getInfos().size, OptionsDatabase.geti().locationDao().getCount())
    }

    @Test
    fun settingsLastAcrossRestarts() {
        var host = TestApp.start()
        // An empty locations object is written into the live options JSON; the check after idle
        // shows that the next save leaves no locations key in the file.
        Options.getWrite().getJson().put("locations", JSONObject())
        var manager = host.model.locationManager
        manager.favoriteIds.remove("gn:2643743")
        manager.recentIds.remove("gn:2643743")
        manager.selectLocation("gn:3067696")
        manager.apply()
        UnitManager.get().findSystem("custom")!!.apply {
            readJson(kotlinx.serialization.json.buildJsonObject { put("windSpeed", kotlinx.serialization.json.JsonPrimitive("mph")) })
            apply()
        }
        UnitManager.get().selectSystem("custom")
        WeatherManager.geti().setCurrent("gn:2640729", CurrentWeather().apply { temperature = 12f })
        TestApp.idle()
        assertFalse(JSONObject(optionsFile(host).readText()).has("locations"))

        // After the restart, the stored custom system with mph must come back, not these later
        // live values of us and kph.
        UnitManager.get().selectSystem("us")
        UnitManager.get().findSystem("custom")!!.apply {
            readJson(kotlinx.serialization.json.buildJsonObject { put("windSpeed", kotlinx.serialization.json.JsonPrimitive("kph")) })
            apply()
        }
        host = TestApp.start()
        manager = host.model.locationManager
        assertEquals("gn:3067696", manager.selectedId)
        assertEquals(demoIds - "gn:2643743", manager.favoriteIds)
        assertEquals("gn:2640729", manager.resolveHomeId())
        assertEquals("custom", UnitManager.get().getSelectedSystem().getId())
        assertEquals("mph", UnitManager.get().getSelectedSystem().getUnit("windSpeed"))
        assertEquals(12f, WeatherManager.geti().getCurrent("gn:2640729")!!.temperature)
        // London is used by nothing now: purged from the collection and the database; Oxford stays.
        assertNull(LocationInfoCollection.getInstance().findInfo("gn:2643743"))
        assertNotNull(LocationInfoCollection.getInstance().findInfo("gn:2640729"))
        // The database purge may finish on another thread, so the row's removal is waited for
        // rather than asserted at once.
        TestApp.waitFor { OptionsDatabase.geti().locationDao().getAll().none { it.locationId == "gn:2643743" } }
    }

    @Test
    fun storedListsAndUnitSystemFallBackAsTheirCommentsSay() {
        var host = TestApp.start()
        // Each list loses a different id, so the restart shows which list was read as stored and
        // which fell back.
        host.model.locationManager.apply { recentIds.remove("gn:5128581"); favoriteIds.remove("gn:3067696"); markLocationsChanged(); apply() }
        // Only recents stored: they stay as stored, favorites get the default; an unknown unit system gives "us".
        editOptions(host) {
            remove("favoriteLocations")
            put("unitSystem", JSONObject().put("selected", "xyz"))
        }
        host = TestApp.start()
        assertEquals(demoIds - "gn:5128581", host.model.locationManager.recentIds)
        assertEquals(demoIds, host.model.locationManager.favoriteIds)
        assertEquals("us", UnitManager.get().getSelectedSystem().getId())

        // Only favorites stored: recents are imported from them.
        host.model.locationManager.apply { favoriteIds.remove("gn:3067696"); markLocationsChanged(); apply() }
        // With favorites missing one id and recents removed from the file, the recents rebuilt
        // from favorites lack that same id.
        editOptions(host) { remove("recentLocations") }
        host = TestApp.start()
        assertEquals(demoIds - "gn:3067696", host.model.locationManager.recentIds)
    }
}
