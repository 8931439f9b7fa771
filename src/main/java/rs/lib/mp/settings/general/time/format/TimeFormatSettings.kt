package rs.lib.mp.settings.general.time.format

/** The 12/24-hour choice; null follows the system default. */
object TimeFormatSettings {
    var is24Hour: Boolean? = null

    @JvmStatic
    fun get() = this
}
