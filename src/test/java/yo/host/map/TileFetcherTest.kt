/*
 * Fetches map tiles from the stub server through TileFetcher inside runBlocking and checks the
 * bytes returned. It compares the first eight bytes with a fixed header and decodes the data with
 * BitmapFactory to check the 256-pixel width. It also checks that a different first argument
 * returns different data. The server is stopped and the app reset even when an assertion fails.
 */
package yo.host.map

import android.graphics.BitmapFactory
import core.data.web.api.server.ServerConfig
import kotlinx.coroutines.runBlocking
import locationserver.LocationServerStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.host.TestApp

@RunWith(RobolectricTestRunner::class)
class TileFetcherTest {
    @Test
    fun fetchTileGivesThePngOfTheTile() {
        TestApp.start()
        val server = LocationServerStub.start(0, "stubs/location-server/locations.jsonl")
        ServerConfig.baseUrl = server.url
        try {
            runBlocking {
                val holder = TileOverlayOptionsHolder()
                val tile = TileFetcher(this, holder, 1, 2, 3).fetchTile()
                assertEquals(256, tile.width)
                assertEquals(256, tile.height)
                assertArrayEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10), tile.data.copyOf(8))
                assertEquals(256, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.size).width)
                assertFalse(tile.data.contentEquals(TileFetcher(this, holder, 2, 2, 3).fetchTile().data))
            }
        } finally {
            server.stop()
            TestApp.reset()
        }
    }
}
