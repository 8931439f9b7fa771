package yo.lib.model.location.moment

import rs.lib.mp.time.TimeUtil

/** A moment at a location: live (now) or a selected time, and the location's time zone in hours. */
class Moment {
    private var time = -1L
    private var timeZone = 0f

    fun isLive() = time < 0

    fun getTime(): Long = if (isLive()) TimeUtil.now() else time

    fun setTime(utcMs: Long) {
        time = utcMs
    }

    fun getTimeZone() = timeZone

    fun setTimeZone(value: Float) {
        timeZone = value
    }

    fun getLocalTime(): Long = getTime() + (timeZone * 3600000).toLong()

    fun assign(other: Moment) {
        time = other.time
        timeZone = other.timeZone
    }
}
