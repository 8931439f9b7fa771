/*
 * Keeps the Application in a static field set in onCreate. getInstance returns it and throws
 * IllegalStateException before then.
 */
package core.lib

import android.app.Application
import android.content.Context

open class AppHost : Application() {
    override fun onCreate() {
        // Assigned before super.onCreate so that code run from there already finds the instance.
        instance = this
        super.onCreate()
    }

    fun getContext(): Context = this

    companion object {
        private var instance: AppHost? = null

        @JvmStatic
        fun getInstance(): AppHost = checkNotNull(instance) { "AppHost is not created" }
    }
}
