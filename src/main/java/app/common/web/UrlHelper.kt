package app.common.web

import android.content.Context
import android.util.Patterns
import java.net.URLEncoder

/** Turns what the user typed into something the browser can load. */
object UrlHelper {
    const val SEARCH_URL = "https://www.google.com/search?q="

    fun mailToPrefix() = "mailto:"

    fun intentPrefix() = "intent:"

    /** A mail or intent link stays as it is, a web address gets https://, anything else is a search. */
    fun resolveInput(context: Context, text: String): String = when {
        text.startsWith(mailToPrefix()) || text.startsWith(intentPrefix()) -> text
        !text.contains(' ') && Patterns.WEB_URL.matcher(text).matches() -> "https://$text"
        else -> SEARCH_URL + URLEncoder.encode(text, "UTF-8")
    }
}
