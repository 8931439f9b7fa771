/*
 * Checks how landscape ids are kept up to date across locations, the wallpaper settings and the
 * landscape collection. One test drives OptionsSync.migrateLandscapeIds with maps of old to new
 * ids, counts change events on the location manager, then restarts to read what was stored. The
 * other tests start a download from the stub server or push a delta through
 * LocationInfoCollection, then read the flags set on LandscapeInfo entries.
 */
package yo.host.settings

import core.data.web.api.server.ServerConfig
import locationserver.LocationServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.host.TestApp
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.database.OptionsDatabase
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoData
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.wallpaper.prefs.WallpaperPrefs

@RunWith(RobolectricTestRunner::class)
class LandscapeReferencesTest {
    @After
    fun tearDown() = TestApp.reset()

    @Test
    fun migrateLandscapeIdsRewritesEveryReferenceThatTheMapHolds() {
        var host = TestApp.start()
        val manager = host.model.locationManager
        manager.geoLocationInfo.landscapeId = "com.yowindow.town"
        WallpaperPrefs.landscapeId = "com.yowindow.town"
        var changes = 0
        // Counts change events, showing that a map matching nothing sends none and a matching map
        // sends exactly one.
        manager.onChange.add { changes++ }
        val sync = OptionsSync(host.model)

        sync.migrateLandscapeIds(mapOf("com.yowindow.unknown" to "x"))
        assertEquals(0, changes)
        sync.migrateLandscapeIds(mapOf("com.yowindow.town" to "town2"))
        assertEquals(1, changes)
        assertEquals("town2", WallpaperPrefs.landscapeId)
        // A location whose landscape is not in the map keeps its own id.
        assertEquals("com.yowindow.valley", LocationInfoCollection.getInstance().requireInfo("gn:2775220").landscapeId)
        WallpaperPrefs.landscapeId = ""
        sync.migrateLandscapeIds(mapOf("" to "x"))
        assertEquals("", WallpaperPrefs.landscapeId)

        // Waits until the database row holds the new id before restarting, since the restart reads
        // the stored row.
        TestApp.waitFor {
            OptionsDatabase.geti().locationDao().getAll().find { it.locationId == "gn:3067696" }?.locationInfo?.landscapeId == "town2"
        }
        host = TestApp.start()
        assertEquals("town2", LocationInfoCollection.getInstance().requireInfo("gn:3067696").landscapeId)
        assertEquals("town2", host.model.locationManager.geoLocationInfo.landscapeId)
    }

    @Test
    fun downloadedNewAndNewerLandscapesAreFlagged() {
        val server = LocationServerStub.start(0, "stubs/location-server/locations.jsonl")
        try {
            ServerConfig.baseUrl = server.url
            val host = TestApp.start()
            host.model.locationManager.setFixedHomeId("gn:5128581")
            val landscapes = LandscapeInfoCollection.geti()
            // isNotified is set first so the assertion below shows that the download clears it.
            landscapes.put(LandscapeInfo("landscape/2301").apply { isNotified = true })
            val task = LocationInfoDownloadTask(ServerLocationInfoRequest("gn:5128581"))
            task.start()
            TestApp.waitFor { task.isFinished }
            assertTrue(task.isSuccess)
            // 2301 is new to New York (home): isNew, notified again; 150 grew from no version to 2.
            assertTrue(landscapes.get("landscape/2301")!!.isNew)
            assertFalse(landscapes.get("landscape/2301")!!.isNotified)
            assertTrue(landscapes.get("landscape/150")!!.isRedownloadPending)
            // Landscape 640 may have no entry at all, which counts as not pending.
            assertFalse(landscapes.get("landscape/640")?.isRedownloadPending ?: false)
        } finally {
            server.stop()
        }
    }

    @Test
    fun isNewWinsOverReloadPending() {
        TestApp.start()
        val info = LocationInfoCollection.getInstance().requireInfo("gn:3067696")
        // The item is marked both new and changed. The flush must make it a new landscape, not a
        // pending redownload, and must leave the item itself reload-pending and no longer new.
        val item = LocationInfoData.Item("7", 1).apply { setNew(true); setChanged(true) }
        info.getDelta().getChangedItems().add(item)
        info.notifyChanged()
        LocationInfoCollection.getInstance().flushDeltas()
        val landscape = LandscapeInfoCollection.geti().get("landscape/7")!!
        assertTrue(landscape.isNew)
        assertFalse(landscape.isRedownloadPending)
        assertFalse(item.isNew)
        assertTrue(item.isReloadPending)
    }
}
