package core.data.web.api.server

/**
 * The servers the app talks to. The base address is a setting (the system property
 * `yo.server.url`), which runs and tests point at the location server replacement on this machine.
 */
object ServerConfig {
    var apiVersion = 2

    var baseUrl: String = System.getProperty("yo.server.url", "http://127.0.0.1:8080")

    val locationServer = LocationServer()

    class LocationServer {
        fun createUrlBuilder() = StringBuilder("$baseUrl/location?api=$apiVersion")

        fun getUrlSuffix() = ""
    }
}
