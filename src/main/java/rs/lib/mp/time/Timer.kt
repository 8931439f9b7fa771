package rs.lib.mp.time

import android.os.Handler
import android.os.Looper

/** Ticks on the main thread every periodMs while running; a one-shot timer stops after a tick. */
open class Timer @JvmOverloads constructor(var periodMs: Long, private val repeat: Boolean = true) {
    var name: String? = null
    var onTick: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var enabledFlag = true
    private val tick = Runnable {
        if (!repeat) running = false
        onTick?.run()
        if (repeat && running) schedule()
    }

    fun start() {
        stop()
        running = true
        if (enabledFlag) schedule()
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    fun isRunning() = running

    /** A disabled timer keeps running but does not tick until enabled again. */
    fun setEnabled(value: Boolean) {
        if (enabledFlag == value) return
        enabledFlag = value
        handler.removeCallbacks(tick)
        if (value && running) schedule()
    }

    fun dispose() {
        stop()
        onTick = null
    }

    private fun schedule() {
        handler.postDelayed(tick, periodMs)
    }
}
