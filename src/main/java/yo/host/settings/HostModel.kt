/*
 * Holds the host's location manager and widget infos, and gathers every location id the app still
 * uses.
 */
package yo.host.settings

import android.content.Context
import yo.lib.mp.model.location.LocationIdUtil
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.widget.WidgetInfos

class HostModel(context: Context) {
    val locationManager = LocationManager(context)
    val widgetInfos = WidgetInfos()

    /** Favorites, recents, home, the selected location, the widgets' locations and their cities, normalized. */
    fun collectUsedLocationIds(): Set<String> {
        val manager = locationManager
        // resolveHomeId and resolveId may give null, which listOfNotNull and mapNotNull drop, and
        // ids that repeat stay until toSet.
        val ids = manager.favoriteIds + manager.recentIds + listOfNotNull(manager.resolveHomeId(), manager.resolveId(manager.selectedId)) +
            widgetInfos.getAll().mapNotNull { manager.resolveId(it.locationId) }
        val cities = ids.mapNotNull { LocationInfoCollection.getInstance().findInfo(it)?.getData()?.getCityId() }
        // normalizeId turns a bare number such as "123" into "gn:123", so the same place reached
        // from two lists counts once.
        return (ids + cities).map { LocationIdUtil.normalizeId(it) }.toSet()
    }
}
