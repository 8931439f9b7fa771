package yo.host

import rs.lib.mp.event.Event
import yo.lib.model.location.moment.Moment

/** A moment selected for a location, e.g. a day or an hour of its forecast. */
class MomentEvent(@JvmField val locationId: String?, @JvmField val moment: Moment) : Event("moment")
