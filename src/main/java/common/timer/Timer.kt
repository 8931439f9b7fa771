package common.timer

/** A one-shot retry timer on the main thread: after start() it runs the runnable once. */
class Timer(runnable: Runnable) : rs.lib.mp.time.Timer(RETRY_DELAY_MS, false) {
    init {
        onTick = runnable
    }

    companion object {
        const val RETRY_DELAY_MS = 60 * 1000L
    }
}
