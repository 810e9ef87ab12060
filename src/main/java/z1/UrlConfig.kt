package z1

import com.valvatec.page.browser.BrowserFragment

/** The browser's addresses. */
object UrlConfig {
    /** The browser's own start page. */
    fun getDefaultUrl() = BrowserFragment.DEF_PAGE
}
