/*
 * Downloads location info for the device's position while the app is in the foreground, retrying
 * after errors and when the network comes back. download() first checks whether a recent nearby
 * result makes the request redundant. If not, it registers a connectivity receiver and a
 * background-monitor listener and starts a LocationInfoDownloadTask. When that task finishes, a
 * cancelled task is ignored, an error arms the retry timer, and a success goes to the geolocation
 * monitor and becomes the new reference point. The task field and the retry timer together make up
 * isPending, and download() throws while either is active.
 */
package yo.host.geolocation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.ConnectivityManager
import common.timer.Timer
import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.geo.GeoUtil
import rs.lib.mp.time.TimeUtil
import yo.host.Host
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationInfoRequest

class ForegroundLocationInfoDownloader(private val context: Context):LocationInfoDownloader() {
    private lateinit var androidLocation: Location
    private var task: LocationInfoDownloadTask? = null
    private var networkConnected = false
    private var receiverRegistered = false
    /**
     * Each retry runs startDownload(false), so it is a foreground download.
     */
    private val retryTimer = Timer(Runnable { startDownload(false) })
    private lateinit var downloadLocation: Location
    private var lastDownloadTime: Long = 0
    /**
     * NaN means no successful download yet, so download() skips the proximity check until
     * applyLocationInfo stores real coordinates.
     */
    private var lastLatitude: Float = Float.NaN
    private var lastLongitude: Float = Float.NaN
    private var lastLocationId: String? = null
    private var paused = true

    init {
        retryTimer.name = "ForegroundLocationInfoDownloader"
    }
    private val taskFinishListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The field is cleared first so isPending turns false once the task ends, unless the
            // error path below starts the retry timer again.
            val task = checkNotNull(task)
            this@ForegroundLocationInfoDownloader.task = null
            task.onFinishSignal.remove(this)
            if (GeoLocationMonitor.debug) {
                Logger.log("onLocationInfoLoadFinish(), success=" + task.isSuccess + ", error=" + task.error + ", cancelled=" + task.isCancelled)
                if (task.isCancelled) {
                    Logger.log(
                        """
    cancelled stack...
    ${Logger.stackTrace()}
    """.trimIndent()
                    )
                }
            }
            // Cancellation can come from cancel(), reset(), pause() or startDownload() replacing
            // the task; none of these paths should trigger a retry or apply a result.
            if (task.isCancelled) {
                return
            }
            if (task.error != null) {
                startRetryTimer()
                return
            }
            applyLocationInfo(task)
        }
    }

    private fun createTask(location: Location, background: Boolean): LocationInfoDownloadTask {
        var latitude: Double = location.latitude
        var longitude: Double = location.longitude
        // Fake coordinates replace the real ones only in the request; androidLocation and
        // downloadLocation keep the device position.
        if (GeoLocationMonitor.useFakeLocation) {
            latitude = GeoLocationMonitor.fakeLatitude
            longitude = GeoLocationMonitor.fakeLongitude
        }
        val request = LocationInfoRequest(null)
        request.setLatLon(latitude.toFloat(), longitude.toFloat())
        request.clientId = "foregroundDownloader"
        val task = LocationInfoDownloadTask(request)
        task.maxCacheAge = location.altitude
        task.tolerance = location.accuracy
        task.background = background
        task.setName("LocationInfoDownloadTask from ForegroundLocationInfoDownloader")
        return task
    }

    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
                handleConnectivity(context)
            }
        }
    }
    private val backgroundMonitorListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val backgroundMonitor = Host.geti().backgroundMonitor
            if (backgroundMonitor.isActive) {
                pause()
            } else {
                resume()
            }
        }
    }

    public override fun cancel() {
        Logger.log("ForegroundLocationInfoDownloader.cancel()")
        task?.cancel()
        task = null
        unregisterListeners()
    }

    private fun unregisterListeners() {
        retryTimer.stop()
        // The receiver and the listener are registered together in download(), so one flag guards
        // both removals. Android throws if an unregistered receiver is removed.
        if (receiverRegistered) {
            context.unregisterReceiver(connectivityReceiver)
            Host.geti().backgroundMonitor.onChange.removeListener(backgroundMonitorListener)
        }
        receiverRegistered = false
    }

    private fun pause() {
        if (paused) return
        task?.cancel()
        retryTimer.setEnabled(false)
    }

    /**
     * If a retry was waiting, it is replaced by an immediate background download instead of
     * waiting out the timer.
     */
    private fun resume() {
        retryTimer.setEnabled(true)
        if (retryTimer.isRunning()) {
            retryTimer.stop()
            startDownload(true)
        }
    }

    private fun handleConnectivity(context: Context) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        val connected = networkInfo != null && networkInfo.isConnected
        // Repeated broadcasts with an unchanged state are ignored. Only a switch to connected with
        // no running task starts a new download.
        if (networkConnected == connected) {
            return
        }
        networkConnected = connected
        if (GeoLocationMonitor.debug) {
            Logger.log("onConnectivityAction(), networkConnected=$connected")
        }
        if (connected && task == null) {
            startDownload(true)
        }
    }
    override fun download(androidLocation: Location, force: Boolean) {
        Logger.log("ForegroundLocationInfoDownloader.download()")
        retryTimer.setEnabled(true)
        retryTimer.stop()
        // The timer is stopped just before this check, so only a running task can make the
        // downloader pending here.
        if (isPending) {
            throw IllegalStateException("ForegroundLocationInfoDownloader is pending")
        }
        val now = TimeUtil.now()
        val isLastReferenceAvailable = !lastLatitude.isNaN() && !lastLongitude.isNaN()
        // For example, a download at t=0 ms still counts as recent at t=599999 and stops counting
        // at t=600000.
        val isRecentDownload = now < lastDownloadTime + 10 * 60 * 1000 //10 min
        val isLastLocationAvailable = !androidLocation.latitude.isNaN() && !androidLocation.longitude.isNaN()
        if (isLastReferenceAvailable && isRecentDownload && isLastLocationAvailable) {
            val distance = GeoUtil.distance(lastLatitude, lastLongitude, androidLocation.latitude, androidLocation.longitude)
            // A recent successful download this close makes a new one pointless: report it and cancel.
            if (distance < 100) {
                CrashReporter.putString("gmt", TimeUtil.formatGmt(TimeUtil.now()))
                CrashReporter.putDouble("distanceMeters", distance)
                CrashReporter.putString("lastLocationId", lastLocationId)
                CrashReporter.putFloat("lastLatitude", lastLatitude)
                CrashReporter.putFloat("lastLongitude", lastLongitude)
                CrashReporter.putDouble("androidLocation.getLatitude()", androidLocation.latitude)
                CrashReporter.putDouble("androidLocation.getLongitude()", androidLocation.longitude)
                CrashReporter.report(IllegalStateException("ForegroundLocationInfoDownloader. The distance is too short after successfull location download, download task cancelled"))
                cancel()
                return
            }
        }
        // The flag is set before registering so that unregisterListeners(), reached later through
        // cancel() or applyLocationInfo(), undoes both registrations.
        receiverRegistered = true
        this.androidLocation = androidLocation
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        context.registerReceiver(connectivityReceiver, intentFilter)
        Host.geti().backgroundMonitor.onChange.add(backgroundMonitorListener)
        // The caller's force value is passed on as the task's background flag.
        startDownload(force)
    }

    private fun startRetryTimer() {
        retryTimer.start()
    }

    /**
     * Stopping the timer and unregistering leaves the downloader idle. The reference fields come
     * from the request, so with a fake location enabled they hold the fake coordinates.
     */
    private fun applyLocationInfo(task: LocationInfoDownloadTask) {
        retryTimer.stop()
        val info = checkNotNull(task.getInfo())
        Host.geti().model.locationManager.geoLocationMonitor.onLocationInfoDownloaded(
            task.getRequest().getLatitude(),
            task.getRequest().getLongitude(),
            task.maxCacheAge,
            task.tolerance,
            info
        )
        lastLatitude = task.getRequest().getLatitude()
        lastLongitude = task.getRequest().getLongitude()
        lastDownloadTime = TimeUtil.now()
        lastLocationId = info.getId()
        unregisterListeners()
    }

    /**
     * Any running task is cancelled first. The new task is stored only after start(), so the
     * cancelled task's finish handling still sees the old one in the field.
     */
    private fun startDownload(background: Boolean) {
        task?.cancel()
        val task = createTask(androidLocation, background)
        downloadLocation = androidLocation
        task.onFinishSignal.add(taskFinishListener)
        if (GeoLocationMonitor.debug) {
            Logger.log("ForegroundLocationInfoDownloader, start LocationInfo load for lat=" + androidLocation.latitude + ", lon=" + androidLocation.longitude)
        }
        task.start()
        this.task = task
    }

    public override fun getLocation(): Location {
        return androidLocation
    }

    public override val isPending: Boolean get() {
        return task != null || retryTimer.isRunning()
    }

    /**
     * Unlike cancel(), this also disposes the retry timer.
     */
    fun reset() {
        task?.cancel()
        task = null
        unregisterListeners()
        retryTimer.dispose()
    }

    /**
     * Only stores the flag that pause() checks; while it is true, pause() returns without
     * cancelling anything.
     */
    fun setPaused(value: Boolean) {
        paused = value
    }

}
