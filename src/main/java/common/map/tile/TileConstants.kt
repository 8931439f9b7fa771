/*
 * Holds TILE_SIZE as a compile-time constant shared by callers.
 */
package common.map.tile

object TileConstants {
    const val TILE_SIZE = 256
}
