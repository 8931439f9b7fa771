/*
 * Keeps a Moment and the current weather for one location id and dispatches onChange when they are
 * refreshed. setLocationId and every WeatherManager change mark the model invalid. apply then
 * re-reads the time zone and weather and dispatches once, and does nothing while the model is
 * valid. The listener is added on construction, and only dispose takes it off WeatherManager.
 */
package yo.lib.model.location.moment

import app.core.weather.model.current.CurrentWeather
import core.lib.mp.model.weather.WeatherManager
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.LocationInfoCollection

/** The moment and current weather of one location; onChange tells of a change. */
class MomentModel {
    @JvmField
    val moment = Moment()

    @JvmField
    var weather = CurrentWeather()

    @JvmField
    val onChange = Signal<Event>()
    private var locationId: String? = null

    fun getLocationId() = locationId
    private var invalid = false

    private val weatherListener = EventListener<Event> {
        invalidateAll()
        apply()
    }

    init {
        WeatherManager.geti().onChange.add(weatherListener)
    }

    fun setLocationId(id: String?) {
        locationId = id
        invalidateAll()
    }

    fun invalidateAll() {
        invalid = true
    }

    /** Re-reads the location's time zone and weather and tells of the change. */
    fun apply() {
        if (!invalid) return
        invalid = false
        val info = LocationInfoCollection.getInstance().findInfo(locationId)
        // For an unknown location, the previous time zone is kept.
        if (info != null) moment.setTimeZone(info.serverInfo.timeZone)
        // With no weather for the id, an empty CurrentWeather replaces the old one.
        weather = WeatherManager.geti().getCurrent(locationId) ?: CurrentWeather()
        onChange.dispatch(null)
    }

    fun dispose() {
        WeatherManager.geti().onChange.remove(weatherListener)
    }
}
