package yo.lib.model.repository

import yo.lib.model.location.database.LocationRepository

class YoRepository {
    val locationRepository = LocationRepository()

    companion object {
        private var instance: YoRepository? = null

        /** A new repository, as at the start of the app. */
        fun create(): YoRepository = YoRepository().also { instance = it }

        @JvmStatic
        fun geti(): YoRepository = checkNotNull(instance) { "YoRepository is not created" }
    }
}
