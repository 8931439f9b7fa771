/*
 * Counts the app's started activities through the lifecycle callbacks to tell when the app enters
 * or leaves the background. Each start adds one and each stop subtracts one. isActive is true
 * exactly when the count is zero, and onChange fires only when that value flips.
 */
package yo.host

import android.app.Activity
import android.app.Application
import android.os.Bundle
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** isActive while no activity of the app is started, that is while the app is in the background. */
class BackgroundMonitor : Application.ActivityLifecycleCallbacks {
    var isActive = true
        private set

    @JvmField
    val onChange = Signal<Event>()
    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) = update(1)

    override fun onActivityStopped(activity: Activity) = update(-1)

    private fun update(delta: Int) {
        startedCount += delta
        val value = startedCount == 0
        // Going from one started activity to two, for example, leaves isActive false, so nothing
        // is dispatched.
        if (value == isActive) return
        isActive = value
        onChange.dispatch(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
