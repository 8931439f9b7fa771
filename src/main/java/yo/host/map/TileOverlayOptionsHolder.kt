package yo.host.map

import core.data.web.api.server.ServerConfig
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Holds the map's current tile overlay. */
class TileOverlayOptionsHolder {
    private val overlay = TileOverlay(System.getProperty("yo.tile.url") ?: "${ServerConfig.baseUrl}/tile/{z}/{x}/{y}.png")

    fun get() = overlay

    /** Tiles downloaded by x, y and z from a URL template such as ".../tile/{z}/{x}/{y}.png". */
    class TileOverlay(private val urlTemplate: String) {
        suspend fun getTile(x: Int, y: Int, z: Int): ByteArray = withContext(Dispatchers.IO) {
            URL(urlTemplate.replace("{x}", "$x").replace("{y}", "$y").replace("{z}", "$z")).readBytes()
        }
    }
}
