package core.lib.time

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object TimeZoneUtil {
    /** An offset in hours as a zone id that TextClock accepts, e.g. 5.5 gives GMT+05:30. */
    @JvmStatic
    fun formatOffset(hours: Float): String {
        val minutes = (hours * 60).roundToInt()
        val sign = if (minutes < 0) "-" else "+"
        return String.format(Locale.US, "GMT%s%02d:%02d", sign, abs(minutes) / 60, abs(minutes) % 60)
    }
}
