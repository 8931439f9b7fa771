/*
 * Forwards the app's log calls to rs.lib.mp logging. infoFormat first builds the message with
 * String.format in the default locale.
 */
package base.common

import rs.lib.mp.Logger
import rs.lib.mp.logInfo

object AppLog {
    fun info(tag: String, message: String) = logInfo(tag, message)

    fun infoFormat(tag: String, format: String, vararg args: Any?) = logInfo(tag, String.format(format, *args))

    fun log(message: String) = Logger.log(message)

    fun warning(message: String) = Logger.warning(message)
}
