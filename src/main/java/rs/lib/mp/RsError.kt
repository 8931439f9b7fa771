/*
 * An exception carrying an id, a message and optional details text.
 */
package rs.lib.mp

class RsError(val id: String, override val message: String, val details: String? = null) : Exception(message) {
    override fun toString() = "RsError($id, $message, $details)"
}
