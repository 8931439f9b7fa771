/*
 * Stores the wallpaper's landscape id in the private "wallpaper" preferences file. It reads null
 * until set, and writes go through apply(), which saves in the background.
 */
package yo.wallpaper.prefs

import android.content.Context
import core.lib.AppHost

/** The wallpaper's preferences, in SharedPreferences. */
object WallpaperPrefs {
    private val prefs get() = AppHost.getInstance().getSharedPreferences("wallpaper", Context.MODE_PRIVATE)

    var landscapeId: String?
        get() = prefs.getString("landscapeId", null)
        set(value) = prefs.edit().putString("landscapeId", value).apply()
}
