package yo.lib.mp.model.location

/**
 * Location ids are "gn:<number>"; collection keys drop the "gn:" prefix, and toKey(normalize(key))
 * gives the key back. Other ids, such as "#home", stay as they are.
 */
object LocationId {
    private const val PREFIX = "gn:"

    @JvmStatic
    fun normalize(id: String?): String? {
        if (id == null || id.startsWith(PREFIX) || !id.all { it.isDigit() } || id.isEmpty()) return id
        return PREFIX + id
    }

    @JvmStatic
    fun toKey(id: String): String = if (id.startsWith(PREFIX)) id.substring(PREFIX.length) else id

    @JvmStatic
    fun toId(key: String): String = normalize(key)!!
}

object LocationIdUtil {
    fun normalizeId(id: String): String = LocationId.toId(id)

    fun toInfoKey(id: String): String = LocationId.toKey(id)

    fun parseId(id: String?): String = LocationId.toId(requireNotNull(id) { "id is null" })
}

object LocationIds {
    @JvmStatic
    fun normalizeId(id: String): String = LocationId.toId(id)
}
