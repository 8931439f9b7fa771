/*
 * Checks how location infos are written to the options database and read back on the next start.
 * Tests change infos in LocationInfoCollection and wait on the main looper until the location
 * DAO's rows show the change. They then call TestApp.start to load a new collection from the
 * stored rows. storedLandscape returns the landscape id stored for one location, or null when
 * there is no row.
 */
package yo.lib.model.location.database

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.json.JsonParser
import yo.host.TestApp
import yo.lib.model.database.OptionsDatabase
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class LocationRepositoryTest {
    @After
    fun tearDown() = TestApp.reset()

    private fun storedLandscape(id: String) =
        OptionsDatabase.geti().locationDao().getAll().find { it.locationId == id }?.locationInfo?.landscapeId

    @Test
    fun addedAndChangedInfosAreStoredAndReadBack() {
        val host = TestApp.start()
        val collection = LocationInfoCollection.getInstance()
        // A district added after its city, and kept in use so that start-up does not purge it.
        val manhattan = LocationInfo(null)
        // The JSON gives the district its own landscape and its city's id; the city must be loaded
        // again after the restart, as the last assertion checks.
        manhattan.readJson(JsonParser.parse("""{"landscape": "m1", "server": {"id": "gn:5125771", "name": "Manhattan", "city": "gn:5128581"}}""").getJsonObject())
        collection.addInfo(manhattan)
        host.model.locationManager.apply { favoriteIds.add("gn:5125771"); markLocationsChanged(); apply() }
        val prague = collection.requireInfo("gn:3067696")
        prague.landscapeId = "p1"
        prague.apply()
        TestApp.idle()
        // A change while the first batch may still be saving is saved after it.
        prague.landscapeId = "p2"
        prague.apply()
        TestApp.waitFor { storedLandscape("gn:5125771") == "m1" && storedLandscape("gn:3067696") == "p2" }

        TestApp.start()
        val restored = LocationInfoCollection.getInstance()
        assertEquals("p2", restored.requireInfo("gn:3067696").landscapeId)
        assertEquals("gn:5128581", restored.requireInfo("gn:5125771").getData().getCityId())
        assertNotNull(restored.findInfo("gn:5128581"))
    }

    @Test
    fun aUsedDistrictKeepsItsCityAcrossRestarts() {
        val host = TestApp.start()
        host.model.locationManager.apply {
            // The city is taken out of both lists, so only the district's use can keep it across
            // the purge.
            for (ids in listOf(favoriteIds, recentIds)) ids.remove("gn:5128581")
            favoriteIds.add("gn:5125771")
            markLocationsChanged()
            apply()
        }
        val manhattan = LocationInfo(null)
        manhattan.readJson(JsonParser.parse("""{"server": {"id": "gn:5125771", "name": "Manhattan", "city": "gn:5128581"}}""").getJsonObject())
        LocationInfoCollection.getInstance().addInfo(manhattan)
        val dao = OptionsDatabase.geti().locationDao()
        // The district's row is written on another thread, so the test waits for it before
        // restarting.
        TestApp.waitFor { dao.getAll().any { it.locationId == "gn:5125771" } }

        // The first restart purges what is unused; the second reads what is left.
        TestApp.start()
        TestApp.start()
        val restored = LocationInfoCollection.getInstance()
        assertNotNull(restored.findInfo("gn:5128581"))
        assertNotNull(restored.findInfo("gn:5125771"))
        // After the purge, the database holds exactly the infos in memory.
        assertEquals(dao.getCount(), restored.getInfos().size)
    }

    @Test
    fun aNewInfoUnderAStoredIdIsStoredWithItsChanges() {
        TestApp.start()
        val prague = LocationInfo(null)
        prague.readJson(JsonParser.parse("""{"landscape": "n1", "server": {"id": "gn:3067696", "name": "Prague"}}""").getJsonObject())
        LocationInfoCollection.getInstance().addInfo(prague)
        // The id already has a row from the first start. The new info's landscape replaces it, and
        // a later change to the same object is stored too.
        TestApp.waitFor { storedLandscape("gn:3067696") == "n1" }
        prague.landscapeId = "n2"
        prague.apply()
        TestApp.waitFor { storedLandscape("gn:3067696") == "n2" }
    }

    @Test
    fun aRowWhoseCityIsMissingLeavesTheOthersLoaded() {
        TestApp.start()
        val dao = OptionsDatabase.geti().locationDao()
        TestApp.waitFor { dao.getAll().any { it.locationId == "gn:2640729" } }
        val ids = dao.getAll().map { it.locationId }
        val district = LocationEntity()
        district.locationId = "gn:5125771"
        district.locationInfo = LocationInfo(null)
        // The city id has no row, so this district's city cannot be found when loading.
        district.locationInfo.readJson(JsonParser.parse("""{"server": {"id": "gn:5125771", "name": "Manhattan", "city": "gn:5128582"}}""").getJsonObject())
        dao.insertAll(district)
        TestApp.start()
        // Every row stored before the broken one still loads.
        for (id in ids) assertNotNull(id, LocationInfoCollection.getInstance().findInfo(id))
    }

    @Test
    fun oxfordIsAddedWhenTheDatabaseLacksIt() {
        TestApp.start()
        val dao = OptionsDatabase.geti().locationDao()
        TestApp.waitFor { dao.getAll().any { it.locationId == "gn:2640729" } }
        // With the Oxford row deleted, the next start adds Oxford back under its name.
        dao.delete(dao.getAll().first { it.locationId == "gn:2640729" })
        TestApp.start()
        assertEquals("Oxford", LocationInfoCollection.getInstance().requireInfo("gn:2640729").getName())
    }
}
