/*
 * Starts a stub location server unless a server URL is given, runs the app twice, optionally feeds
 * a simulated position, and places both clock widgets, printing each one's visible view tree.
 * printLocations reads the location manager and the shared LocationInfoCollection. printWidget
 * creates a widget through Robolectric's AppWidgetManager shadow, sizes it, and lets the main
 * looper run so the provider can push its views. It then lays the views out at 200 by 130, and
 * printView walks them.
 */
package yo

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextClock
import android.widget.TextView
import core.data.web.api.server.ServerConfig
import locationserver.LocationServerStub
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.host.Host
import yo.host.TestApp
import yo.lib.mp.model.location.LocationInfoCollection
import yo.widget.clock.ClockWidgetProvider

/**
 * The README's start command: Robolectric starts the app as Android would, the host's part follows
 * (a second start over the same files, an optional location fix from -Dlat/-Dlon, two widgets placed
 * through AppWidgetManager), and what the app shows is printed. Not a test: `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @After
    fun tearDown() = TestApp.reset()

    @Test
    fun run() {
        // Port 0 lets the stub take any free port, and its URL then becomes the base URL. With
        // yo.server.url set, the stub is not started, the base URL is left as it is, and finally
        // has nothing to stop.
        val server = if (System.getProperty("yo.server.url") == null) LocationServerStub.start(0, "stubs/location-server/locations.jsonl") else null
        server?.let { ServerConfig.baseUrl = it.url }
        // Robolectric's clock starts at 0; the widgets' clocks show the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        try {
            printLocations("started", Host.geti())
            val host = TestApp.start()
            printLocations("started again over the same files", host)
            val lat = System.getProperty("lat")
            val lon = System.getProperty("lon")
            // Both properties must be present, so one alone gives no position. A value that is not
            // a number throws NumberFormatException.
            if (lat != null && lon != null) giveLocationFix(host, lat.toDouble(), lon.toDouble())
            printWidget("clock widget", ClockWidgetProvider::class.java, R.layout.clock_widget_layout)
            printWidget("small clock widget", ClockWidgetProvider.Small::class.java, R.layout.small_clock_widget_layout)
        } finally {
            server?.stop()
        }
    }

    private fun printLocations(title: String, host: Host) {
        val manager = host.model.locationManager
        val collection = LocationInfoCollection.getInstance()
        println("== app $title")
        println("home: ${manager.resolveHomeId()} ${collection.findInfo(manager.resolveHomeId())?.getName()}")
        println("selected: ${manager.selectedId}")
        println("favorites: ${manager.favoriteIds.map { collection.findInfo(it)?.getName() ?: it }}")
        println("recents: ${manager.recentIds.map { collection.findInfo(it)?.getName() ?: it }}")
    }

    private fun giveLocationFix(host: Host, latitude: Double, longitude: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = host.model.locationManager
        manager.setGeoLocationEnabled(true)
        // Clearing the fixed home id lets the located place become home, and apply commits both
        // settings before the position arrives.
        manager.setFixedHomeId(null)
        manager.apply()
        val androidManager = app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(androidManager).simulateLocation(Location(android.location.LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
        })
        // The simulated position starts a download in the geolocation monitor. Waiting until it is
        // no longer pending means the home printed below is the resolved one; otherwise the wait
        // fails after 500 rounds of 10 ms sleeps.
        TestApp.waitFor { !manager.geoLocationMonitor.downloader.isPending }
        println("== location fix $latitude, $longitude")
        println("home: ${manager.resolveHomeId()} ${LocationInfoCollection.getInstance().findInfo(manager.resolveHomeId())?.getName()}")
    }

    private fun printWidget(title: String, provider: Class<out android.appwidget.AppWidgetProvider>, layoutId: Int) {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(provider, layoutId)
        // Sized as a launcher sizes it, in dp (pixels here); what has no room is not printed.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, Bundle().apply {
            // Minimum and maximum get the same value, so the provider sees one exact size: 200
            // wide and 130 high.
            for (key in listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)) putInt(key, 200)
            for (key in listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)) putInt(key, 130)
        })
        // Running the main looper lets the provider handle the options change and publish its
        // views before getViewFor reads them.
        TestApp.idle()
        val view = widgets.getViewFor(id)
        // Measuring and laying out at the same 200 by 130 gives each child a height, which
        // printView uses to tell which views have room.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(130, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 200, 130)
        println("== $title $id, 200 x 130")
        printView(view, "")
    }

    private fun printView(view: View, indent: String) {
        if (view.visibility != View.VISIBLE || view.height == 0) return
        if (view.id != View.NO_ID) {
            // Only views with an id are printed, by resource entry name. A TextClock also shows
            // its zone, and other non-text views print the name with empty text; views without an
            // id are still descended into.
            val name = view.resources.getResourceEntryName(view.id)
            val text = when (view) {
                is TextClock -> "${view.text} (${view.timeZone})"
                is TextView -> view.text
                else -> ""
            }
            println("$indent$name: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }
}
