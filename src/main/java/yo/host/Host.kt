/*
 * Sets up the Android application object. On creation it stores itself as the instance that geti
 * returns and registers the background monitor. It then opens the options file and options
 * database before it builds the weather, landscape, repository and host model objects. Location
 * data and synced options are read on a separate thread while onCreate blocks, and the options
 * sync is attached after that. It also keeps the change listeners that notifyChange calls with
 * null.
 */
package yo.host

import core.lib.AppHost
import core.lib.mp.model.weather.WeatherManager
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import yo.host.settings.ForecastSettings
import yo.host.settings.HostModel
import yo.host.settings.OptionsSync
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.database.OptionsDatabase
import yo.lib.model.repository.Options
import yo.lib.model.repository.YoRepository

/** The app: builds the model and loads the settings and locations when Android creates it. */
class Host : AppHost() {
    lateinit var model: HostModel
        private set
    lateinit var locationsHelper: LocationsHelper
        private set
    val backgroundMonitor = BackgroundMonitor()
    private lateinit var forecastSettings: ForecastSettings
    private val listeners = ArrayList<ChangeListener>()

    fun interface ChangeListener {
        fun onChange(value: Any?)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the rest of start-up, so geti works from this point on.
        instance = this
        registerActivityLifecycleCallbacks(backgroundMonitor)
        Options.open(File(filesDir, "options.json"))
        OptionsDatabase.open(this)
        WeatherManager.create()
        LandscapeInfoCollection.create()
        val repository = YoRepository.create().locationRepository
        model = HostModel(this)
        forecastSettings = ForecastSettings()
        locationsHelper = LocationsHelper(model)
        repository.observeLocationInfoCollection()
        val sync = OptionsSync(model)
        // Database work runs off the main thread; start-up waits for it.
        repository.setMainThreadProtectionEnabled(false)
        runOnDatabaseThread {
            repository.readFromDatabase()
            sync.load()
        }
        // Not reached if the block throws, because runOnDatabaseThread rethrows the block's own
        // exception and onCreate ends there.
        repository.setMainThreadProtectionEnabled(true)
        sync.attach()
    }

    private fun runOnDatabaseThread(block: () -> Unit) {
        // Makes a new single-thread executor, with its thread named "database", for each call.
        // get() blocks the caller until the block ends, and shutdown in finally lets that thread
        // finish.
        val executor = Executors.newSingleThreadExecutor { Thread(it, "database") }
        try {
            executor.submit(Callable { block() }).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        } finally {
            executor.shutdown()
        }
    }

    fun getForecastSettings() = forecastSettings

    fun addListener(listener: ChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ChangeListener) {
        listeners.remove(listener)
    }

    /** Tells the listeners that settings changed. */
    fun notifyChange() {
        // Iterates over a copy, so a listener may add or remove listeners while it is being
        // called.
        for (listener in listeners.toList()) listener.onChange(null)
    }

    companion object {
        private var instance: Host? = null

        @JvmStatic
        fun geti(): Host = checkNotNull(instance) { "Host is not created" }

        @JvmStatic
        fun getInstance() = geti()
    }
}
