/*
 * Formats times with a new SimpleDateFormat on each call, since a SimpleDateFormat must not be
 * shared across threads. Locale.US keeps the digits ASCII. formatGmt uses GMT and the other
 * formatters use the device's time zone.
 */
package rs.lib.mp.time

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import rs.lib.mp.settings.general.time.format.TimeFormatSettings

object TimeUtil {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    private fun format(pattern: String, time: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = zone
        return format.format(Date(time))
    }

    /**
     * For example, 0 gives "1970-01-01T00:00:00Z".
     */
    @JvmStatic
    fun formatGmt(time: Long) = format("yyyy-MM-dd'T'HH:mm:ss'Z'", time, TimeZone.getTimeZone("GMT"))

    @JvmStatic
    fun formatDate(time: Long) = format("yyyy-MM-dd", time)

    @JvmStatic
    fun formatDateTime(time: Long) = format("yyyy-MM-dd'T'HH:mm", time)

    /** The 12-hour clock unless the settings say 24 hours; without a choice, the locale's. */
    @JvmStatic
    fun isAmPm(settings: TimeFormatSettings, localTime: Long): Boolean {
        // With no setting, the locale's short time pattern decides. An "a" marker, as in "h:mm a",
        // means a 12-hour clock, so isAmPm returns true.
        val is24 = settings.is24Hour
            ?: !(DateFormat.getTimeInstance(DateFormat.SHORT) as SimpleDateFormat).toPattern().contains('a')
        return !is24
    }

    /** A user's shift of the displayed time; none is set. */
    @JvmStatic
    fun getShiftMinutes(): Int = 0
}
