package rs.lib.mp.locale

/** The app ships English only, so a text translates to itself. */
fun translate(text: String): String = text
