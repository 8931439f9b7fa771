/*
 * Computes the haversine distance on a sphere of radius 6,371,000 m. One degree of latitude along
 * a meridian gives about 111,195 m.
 */
package rs.lib.mp.geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtil {
    /** Great-circle distance in metres. */
    fun distance(lat1: Number, lon1: Number, lat2: Number, lon2: Number): Double {
        val dLat = Math.toRadians(lat2.toDouble() - lat1.toDouble())
        val dLon = Math.toRadians(lon2.toDouble() - lon1.toDouble())
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1.toDouble())) * cos(Math.toRadians(lat2.toDouble())) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371000.0 * asin(sqrt(a))
    }
}
