package yo.host.map

import com.google.android.gms.maps.model.Tile
import common.map.tile.TileConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class TileFetcher(private val mainThreadScope: CoroutineScope, private val tileOverlayOptions: TileOverlayOptionsHolder, private val x: Int, private val y: Int, private val z: Int) {

    // Reads the tile bytes on the main thread scope and wraps them in a square map tile.
    suspend fun fetchTile(): Tile {
        // getTile runs inside mainThreadScope, and this call suspends until it completes, so
        // fetchTile itself can be called from any coroutine.
        val deferredTile: Deferred<Tile> = mainThreadScope.async {
            val data = tileOverlayOptions.get().getTile(x, y, z)
            Tile(TileConstants.TILE_SIZE, TileConstants.TILE_SIZE, data)
        }
        return deferredTile.await()
    }

}
