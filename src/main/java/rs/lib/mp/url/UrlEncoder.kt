/*
 * Form-encodes text as UTF-8: "a b&c" becomes "a+b%26c".
 */
package rs.lib.mp.url

import java.net.URLEncoder

object UrlEncoder {
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
