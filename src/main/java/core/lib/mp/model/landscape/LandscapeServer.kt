package core.lib.mp.model.landscape

object LandscapeServer {
    /** The app's id of a landscape that the server names by number, e.g. "640" gives "landscape/640". */
    fun resolveLandscapeId(id: String?): String {
        val value = requireNotNull(id) { "landscape id is null" }
        return if (value.all { it.isDigit() }) "landscape/$value" else value
    }
}
