package yo.host

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Robolectric keeps static state between tests: reset() (each test's @After) drops the location
 * collection, and start() starts the app again over the same files, as a new process would.
 */
object TestApp {
    @JvmStatic
    fun reset() {
        LocationInfoCollection::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @JvmStatic
    fun start(): Host {
        // Work of the last start finishes first, as it would before a process ends.
        waitFor { Thread.getAllStackTraces().keys.none { it.name == "background" && it.state == Thread.State.RUNNABLE } && shadowOf(Looper.getMainLooper()).isIdle }
        reset()
        val host = RuntimeEnvironment.getApplication() as Host
        host.onCreate()
        return host
    }

    @JvmStatic
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for work that finishes on other threads. */
    @JvmStatic
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }
}
