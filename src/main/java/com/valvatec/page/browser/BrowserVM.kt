/*
 * Holds the state behind a browser page: the page being shown, the cached list of saved bookmarks,
 * and the shortcut and search stores. The host reports page events (visit, load finished, title,
 * icon), and the view model updates a single mutable curBookmark in place from each one. It saves
 * that bookmark to history and reports results back through fireEvent with the EVENT_ keys.
 * initData must run first, because it loads the bookmark cache that the bookmark checks read.
 * Storage calls run on Dispatchers.IO, while toasts, events and bridge callbacks run back in
 * viewModelScope.
 */
package com.valvatec.page.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import com.pelvobex.cal.privacy.R
import com.valvatec.browser.VaultWebView
import com.valvatec.common.ui.BaseVM
import com.valvatec.pojo.browser.Bookmark
import com.valvatec.pojo.browser.SearchHistory
import com.valvatec.pojo.browser.WebsiteShortcut
import com.github.lzyzsd.jsbridge.CallBackFunction
import core.app.data.BookmarkRepository
import base.common.tab.BrowserStateStore
import base.lib.data.SearchHistoryStore
import core.app.data.ShortcutRepository
import base.common.tab.TabManager
import e.l.e.ViewUtils
import app.common.support.logging.core.output.Logger
import core.CommonEnv
import base.common.session.SessionHolder
import core.AppSettings
import core.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrowserVM(context: Context) : BaseVM(context) {
    companion object {
        /**
         * Keys passed to fireEvent. The tabs event carries an Int count, the two URL events carry
         * the URL String, and the bookmark event carries a Boolean.
         */
        const val EVENT_TABS_COUNT = "event_tabs_count"
        const val EVENT_URL_START_LOAD = "event_url_start"
        const val EVENT_URL_LOADED = "event_url_loaded"
        const val EVENT_IS_BOOKMARK = "event_is_bookmark"

        /**
         * Bundled start page, used when initData gets no URL. It is never recorded as a search or
         * history entry, and no shortcut is made for it.
         */
        private const val DEF_URL = "file:///android_asset/private_search.html"
    }

    /**
     * Read once, when the view model is constructed, and used only to seed curBookmark.folderId.
     * updatePreview reads the uid again on each call instead of using this value.
     */
    private var curUid: Long = SessionHolder.getInstance().currentUid()

    /**
     * The single record for the current page, reused across navigations. Each setter clears title
     * or icon when the URL changes, so stale data from the previous page does not get saved with
     * the new URL.
     */
    var curBookmark: Bookmark = Bookmark().also {
        it.folderId = curUid
    }

    /**
     * In-memory copy of the stored bookmarks, set only by initBookmark. It stays null until the
     * first load finishes, and every bookmark check reads it rather than storage.
     */
    private var bookmarks: List<Bookmark>? = null

    /**
     * Valid only after initBookmark has assigned the list; while it is still null, the !! throws a
     * NullPointerException.
     */
    val bookmarkCount: Int
        get() = bookmarks?.size!!

    val curWebsite: String?
        get() = curBookmark.url

    private fun checkBookmarkCanOp(): Boolean {
        return !BookmarkRepository.getPresetUrls().contains(curBookmark.url)
    }

    /**
     * Does a linear search of the cached list by exact URL string match, so a URL with and without
     * a trailing slash counts as two different pages. It returns the matching Bookmark, or null
     * when nothing matches or the cache is null or empty.
     */
    private fun checkIsFav(firstUrl: String?): Bookmark? {
        if (bookmarks.isNullOrEmpty()) return null
        return bookmarks!!.find {
            it.url == firstUrl
        }
    }

    private fun isBookmark(firstUrl: String): Boolean {
        return checkIsFav(firstUrl) != null
    }

    private fun setUrl(url: String) {
        Logger.info("BrowserFragment", "setUrl url=$url")
        curBookmark.url = url
    }

    /**
     * Called when navigation starts. It fires the start-load event and then the bookmark state for
     * the new URL. Only visits not flagged as initial are logged as user input, so the startup
     * visit from initData is not counted.
     */
    fun visit(url: String, isInitUrl: Boolean = false) {
        Logger.debug("BrowserVM", "visit -> $url")
        if (!isInitUrl) {
            Analytics.logEventFrom("input", url, "browser")
        }
        setUrl(url)
        fireEvent(EVENT_URL_START_LOAD, url)
        fireEvent(EVENT_IS_BOOKMARK, isBookmark(url))
    }

    fun addShortcut() {
        val url = curBookmark.url
        // Nothing is added when no page is set or the start page is showing.
        if (url.isNullOrEmpty() || url == DEF_URL) {
            return
        }
        val logo = curBookmark.icon?.let { ViewUtils.toBase64(it) } ?: ""
        val label = curBookmark.title ?: curBookmark.url ?: ""
        addShortcut(WebsiteShortcut(logo, label, targetUrl = curBookmark.url ?: ""))
    }

    /**
     * Adds the default shortcuts once, when no shortcut exists yet.
     */
    suspend fun createDefShortcutIfNeed() {
        // This flag is checked before any IO, and it is set afterwards whether or not the store
        // was empty. So the defaults are offered at most once, and only to a store with no
        // shortcuts at all.
        if (AppSettings.isDefShortcutCreated(context)) return
        withContext(Dispatchers.IO) {
            val all = ShortcutRepository.getAll()
            // Treats a null result the same as an empty one. All four defaults are added in this
            // order, each with an inline PNG data URI as its logo.
            if (all.isNullOrEmpty()) {
                ShortcutRepository.add(
                    WebsiteShortcut(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAMAAABiM0N1AAABC1BMVEUAAAD8txZyv4Rqun79zmU3olH8vizqSD27zYH+5KRJq2DoOzDpPzT8uiFRr2f+xUTpQDXpQDfrPjaGx5b8uRz9wz7pPzXy+fM2olD9wjfpPzVFql79wDT9ylF4wInqRzxNrWRBp1pvvoL+yUrpPTLoPTL3u7f/+er/2YD/+ur9zl8unkn7swvnOi85evL////oQjj9/Pn3tbFBgPNRr2j/9/D+8OLs8v4+pleqxvr2+f/90Wn8vStqm/bi7P2VuPlPifSCq/jf8OP/8dD/7L9ftXPrVUz9xULV4/1akfXubWXD1/zN6NT609Cs2bb+2oX9ylOWz6PyjYfwgHm33sH4wb70nph5wotxvoSw0B7rAAAAK3RSTlMA/iV9IfTNkBX87eTT7sFwbFsT/d80Jfnkr6qVkH08Mt7QXEdGxM1uRi/k0/KmPAAAA1VJREFUWMPtldlW4kAURRNABpkRFNHGCafuhEsRkkCAMAsIKIrT/39J1xLaIlVJSZpX9zt7nZx76yL8sC2pk0IykUgkk4X9LSz7gctwWF4SDkdyydR/WRIRmSFXcOsqBMKyLZeJfTfN5IiGIZLY2JPEGh65zUKlAvJ3RJKblHwpb0DgW88JmRXflNrSQ0zbeoiJO3bZBZw1CMhuCJ847o/silLESXRVcviFEw41XaNnVnK3eHsrO3Hls/P4fqvaHaW5f9VU4HBtJzqWQujNmqaMAMDQMQYAoIdBhWLXYxMoKjW09UilhYYtk1azOR43O7URNr1U/lAc2QWSpDqUiehZBZg0leISpd3RAboDSrTDivxYJPbh/qseFYwW1hDaE4BplTJ5ac9FVMLU1Vlp5dFA72CPxVQDeKFEZ7QoLmFwpNUKlGZgdIo0ygTQnlWU9dhUhBmi2WffCxVqJA/JNIJu1VrSOTUzv7Qk9Bmp9Ar6uMiitAw6kpcZ/pKGpuJIdzhQ0Y62CS9V3gJkRGnFIyqX5AUACWShRn9bLGgVSf9o9NR7uQwje4/SBDSwjs1jnb70RR1eSzPyZbQJ4N0iOvVQ0yf0EV6iVtEBHaxt7zqLhuoMQcdJZMLTpiIxBOA+EemIMNSA19EHr6PMukh8BDI1Cjy1Ck/kEy0mHKnteo/IZhPqyKEkxYQH+rSxb40g9sG0jdQxDj74B+lYsjBXoaXYBBrBlP/6hbhojRQCvcl6aoAG39yjm1VJ5MmB2WSOCFAN4a5tbjZj0jtUHgO6FeZm0/ySKOYaGLW2Qt79CAA9UZ5dgSEYpU3DPgKz1hm3FWXcbE0MAH4gEolGrGsAhm6apq5jS79Hnhl5aCy+tGSj6msqQkhVtdBwiKbcP1oSSZRYxMa8jhk2JLF3MKAD5W1FQb/E4xEe+H+zhBuR42lodKAqtUP8jyOnBZFdpM8+yyEvEPkw6pW5qimE3imPV+Dhc8g0R9Mq63FvEnvonfXwCR7aNF6ndjHL85DZpZmme9YzFMsLG5HxM7v4tL4/3qCwKfG0uB5I7VZJOzGP4AJf3C+Ss0vO0O7RueCSYOYwuhr9V6BTL0njiotjfzqdDh3s7WSzZzFs2QZf5vY2n88HhR9+cOYvD0XpywYDm94AAAAASUVORK5CYII=",
                        "Google",
                        targetUrl = "https://www.google.com/"
                    )
                )
                ShortcutRepository.add(
                    WebsiteShortcut(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAMAAABiM0N1AAAAQlBMVEUAAADdIhfdIhfdIxfeJBneIxjdIhfdIhffJBndIhfdIhfeIxfdIhfcIhf////tkYvgPTP76Of2ycfmYlvxqKPqenSDZ+NjAAAADXRSTlMA5fBMMCDWtBTGnmSCndgQpwAAAVFJREFUWMPt10mOgzAQQFHPcxHG+1+141bLFYEcA4V65beKsvgyoUwM67ruv2klZUwpBGu9N4ZzLgQUQry/MMZ7a0NIKUaptGNHLgYDF3Eb9aFjBdxh1K7j4SYu2acAt1nHkORwn2QoAYH9/KWBQuMAcaCIJaSAJJRQBBJP+62RwSkihsokWajY1gXaeLltHipew7SO7VDZb6YeGobpNZ4O8XoomxspUTaJ+B7Kq/q6otOhnFrGEyuCegjN20gKoWleiCE0j8+EpnV5JISzSQlNeFmEEF4UcSDxfhFCmKlPdnuv4SA2VtTc/dNy5THioWLbAJ0IWSDh+vFndiKGnv9fk0ASSkgLoIi08xpSD52PPENSkK+MftLyeRyJRy3csUh5uIVHtqOjvb4qkxQ7clrF/CLy+xoi6tfCjcnvIylJpdkpzjmttfrz/ugc67qu2/sByfSL2PXQoAUAAAAASUVORK5CYII=",
                        "Youtube",
                        targetUrl = "https://m.youtube.com/"
                    )
                )
                ShortcutRepository.add(
                    WebsiteShortcut(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABIBAMAAACnw650AAAAKlBMVEUAAAA9W5s8W5o8Wps8Wpn////q7fSVpshed6vY3utwhrRMaKK1wdn4+fs5kU5jAAAABHRSTlMAXc3JSxsIbgAAAMRJREFUSMdjGPaAUcUFJ3ASgCoSccEDHKGKVPApcoIqcsELhqGiXSdzY6/NPIJX0fapsaFAEIJPkcfc0FCCitpCCSvynkqEIvdQIhRtI0bRUmIUHQUpCDteXl6CW5F3KkjRaRCTgKKwLfgVeYAUxbgQoSh8WCpatWrVcnAQrAKCFhyKQpFBCdUUEWNdLDGKwrYQoSiSGEUxRCnCFZgzgQDsHiA9fZBE8KiiUUV0UWSCWxGiyhfBp8gR1gwxwaII0QwZ7gAAA2IFyEsSm8wAAAAASUVORK5CYII=",
                        "Facebook",
                        targetUrl = "https://m.facebook.com/"
                    )
                )
                ShortcutRepository.add(
                    WebsiteShortcut(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAMAAABiM0N1AAAClFBMVEUAAABRW8vSO5i6XpTHOKT5U0t3QcrKNqz/yVFZVMr/aUHWP4p5P8mIOcj/z1L/ckN+Q8GFQL7/WkDYP4v/3VX/n0qIPcL/c0NEac2uMsFTXMn/xVH8UUmeOLKcNr7vT2HWTIb0TlfqR3JNYcv/11P/mkqSNsnhQ4VuS8lNY8/4T1qsMr1JY8rFNa//qk3/l0r/wFG+M7bgQ4GdNMbzS2D/ikfjRXr5a1L/ulCrMb5CaMrnRnH/2lXJNrGYNcr/gEb/2VX/01T/vlH////lRXLvS1/3T07INqvrSWX7UUfyTFlpSsreQoFeUsv/b0LZP4n0TlToR2v/ZED/ekT//PyVNMb/jEf/hUb/9PTMOKX/t03/WD7CM7H/Uz79UkLhQ3r/k0hxRcl+PsmkMMDOOp3WPo//dUP/vVD/gEVGZMuzMLn/wlD/Xj+EO8mdMsOgN7GmOa20OaD/mUr86O6MN8esML2YO7T/z1L/sE3/qkz/n0v57vmtOKfUPZPMPYnAc8/GO5DTP4HbQXjWve27OZy/Opb/pUx3RcS5Mrfpf6fEOZr7w8aOPrqsL7K1N6b/7Ofyvda5M7C8Naf6h4b/11Twvd3+3dz+w771o7PnV4D01uv73uT5zNbln9D+zsuwNa7hcKbRTqP+r6LBNqLyyuP2wM7/2MLigbfxkqr/zaHsUW/7XFH04/XUrebYltfrr9H0eIX/loL0WF/mzu+9gNP/4cPWcMPMWL3/zLv/uq7cVpf/oIz/rIH/kXD/dVbDmd6mhNj/5dPNgdD/3LbIRLL7m5nxg5jrcpT/toX/oX/+fXC+pOSsX8P/yIHzb3z6d3P/qGz1ZGn5YV3hvul8VMvgjsisQMW9Zbv/wJH/bEyWdNX/klK8khkqAAAAQ3RSTlMA/v4LRUL+9/5C/kJG/UE9/v739/RGPfLs7CIi8kMrJxr466s5+Ozi4N/bfns+7ebksK6rp6d6enNeWlnf1M7NyaegOMlPTwAABnJJREFUWMPt2FdXU0EUBWANViyxoSL23nvvmqCCKAhRgmAHe489ooJdVLCFjhhBCQoiIFWRKoi9tz/jPmdyE3NvjMtXl5sHWHHuxz4zkyy1yf/8C3Hr0aO1LG0d0rVr1969+7r9QWk9csCwYd2bcpZQFlPWrWuBrF+/fseOdsjgwYNnTxjRy4XVY0D3LYhgHB2J2ddu33LOTs8JvX9XZzoYRFFHcgDt2yc5iOc0N6fOSHkdl8wGxHOEMwl9XEylYJD9+z2nOdmf7n8xFDPIVs/eisEGOGGgIFCUbZjZuvXcOPlwrYc5Kh+/V754kXPy1+Tk5DwtPP7ZzsA559lMBo10UCpPGjUUnUYR44fjn23MubCwEfLJbMrZs5UFAH4fXcFxiUFks/UYalWQF2jjOsZcZjiz+sohRjp06PCUf6uxABtSWHj8l1RXV+fmFBi5bW6YyMKFLR3PretQoXTsWEl97j99eYCyi3Jp1yUpGKg49z51KpKclqMcIUKQixcLyAHDxu7duy/d5FyxJayYpIxaKBQ5xAhSqCMHBOXoTXxdply9fJVTW1wbxpKuiBklRAgN8wFrcslABLHn6u2rt0VCijKMSUUhC1Px225IUDNHiHfkwK7dRsz/BcgeyinKBWvCkSQMlXQrpJhW1TqFeh0QO/KFVkrG6dMEqG4hKs4tPe3zrfAQAoucQ0CoRzVWPABBOUFJT81IMhiSMlLTI5AM2mZAD/D9k3OIFCQXK1KZOEYpi+NrwxcrrszfvyxDn5SuUoWn0jLnEBAqQivuEhF1LCoqKt1AhhRDuj+oiMhIleoTQSHOoGZAqMgDgqIo0dHRwtEnp6Qk64XkByoiIlJ1l3YgBJICakMKihB0PhrRarWJ5Ogy6xPxY32mjqQyq0TQjRBISoimQeIIArJs2bLsTKqThZ+0lCwqFecnJBdQZwyD0MPPFlG88/Tok0U/wiJJBzcdEsJQOCQlBISKMOTNScCDMd7erLKUCTjBD5EgkhQQTYMaMVhxzZeSn4YCeUxaW9WjYoofS+cJUrEkg5pDwSO+DAX4BgQE5CdrNKZ8X187lYhXkhPXkCQgSEoICCKgBZR3OLO0/AB60Uplp+DcErWQBBRJkgLqhwfQQwEF2CkJgiSgSK4kh8DgcYZ8KO9NGO09XoIlqGweTQspmqC4CJYUEBgH6B5t9hsfflVQebTZ2VqSGPKPwHBKCOvxeDxBqyk+Zhx/PF6ySTF0/OJ6CoikcJUMIkaCVnEa6ULW+dioOh3dB75SdgidZFBPPIAegHQPV4VyCNXXoRtTdXA1MXyjJIgkJQQGNejhh6HbKaEVsRqw8Y33kDfx/KZ9h8ODJCA/fv/KIR8waFGKFeXbAznbn0BCKVNamok/RmLzcHgsZeE3PPCDpIQ6gUEThgLdOYGBLHGEgy3nq0mQJoGhCFUbGQQGLcxYYV4qJbCiRC991OrjcakkKYGgNSQpIWLcA8uxomSjCFtPzGmm2FhTmrkRW26T6LplMeTfWQ6Boeewoio4yBrGvlVUVHwLDF2F0wPEUrYJy+oBQVJA7GxcocfuPtkcHLwZIYso2nhAVgnQawNW0dtXCamZwYN3sB2WFcEcaIJyZ0l0QiX+zMvUEuSngLotXRoUhBaPsSb27QoRsuwSQyRRId0zQJCUEOpgohU/qjQkraWAolYyKeB1sobfvaKSAiIHT65t0JNkeXtkL0tSJ2m4e2/MBrqlz3C/UUkBeXULCoaDGnst4tpU1Vi+fm1oaHiMPEceIuXmUpNBR3+cgFspKg3p4wD1nUMOmL1HjljQyXX0Cd52qK8D5DYJDjNnzhx+VeX6r8cp1/gtJ2Yb7+YITZGcw4cPHdr06pH+t21iruXjLtkqTW7iGPUYOIJZSdn0ymKpqal5hNzhlJSUlJaayxvv4eRwlyRoCPZaNpvVYQWh74cOHT5zho8vGJcAJyduJV1vaTZMJovXGDioA2Ubhy1IRyDhFgQF0R2Q7pIE9ceZyeMxmvuAacUhiiV7JXdxK+1Q/xkKBsNNHc0OjIMUplgSlRwh3qT+k53/o9ZjLMYi5jq+EJIkCJUwm4CkSv1nwHEar/ljibHGUZK2O1SChk+074+y1MCp8+bO7GINphPQoEGDUCmoWzf3TkjPnj2HD584pTnXcWF5eXkNHDiwvS0e7T0QtYdarW6ubk5R9+mD/9L4n38gPwG7Sqe7OV8E7AAAAABJRU5ErkJggg==",
                        "Instagram",
                        targetUrl = "https://www.instagram.com"
                    )
                )
            }
        }
        // Set only after the IO block returns. If the coroutine is cancelled or the insert throws
        // before this point, the next call tries again.
        AppSettings.setDefShortcutCreated(context)
    }

    /**
     * Replaces the whole cache with a fresh load. It suspends the caller until the load finishes,
     * so code after it in the same coroutine sees the new list.
     */
    suspend fun initBookmark() {
        bookmarks = withContext(Dispatchers.IO) {
            BookmarkRepository.loadAll(CommonEnv.getContext())
        }
    }

    fun initData(firstUrl: String?) {
        viewModelScope.launch {
            initBookmark()
            // The cache is loaded first, so the bookmark event fired by visit reflects storage.
            // Default shortcuts are handled last, after the start page is requested.
            visit(firstUrl ?: DEF_URL, isInitUrl = true)
            createDefShortcutIfNeed()
        }
    }

    /**
     * Called when a page finishes loading. The title is cleared only if the URL changed, but the
     * icon is always cleared, because the page sends a fresh icon later through setWebIcon.
     */
    fun markUrlLoad(url: String) {
        Logger.debug("BrowserVM", "markUrlLoad -> $url")
        Analytics.logEvent("visit", url)
        if (curBookmark.url != url) {
            curBookmark.title = null
        }
        setUrl(url)
        curBookmark.icon = null
        viewModelScope.launch {
            // Reloads the cache lazily if it is still missing or empty, so the bookmark event
            // below is not computed against a null list.
            if (bookmarks.isNullOrEmpty()) {
                initBookmark()
            }
            fireEvent(EVENT_URL_LOADED, url)
            fireEvent(EVENT_IS_BOOKMARK, isBookmark(url))
        }
    }

    /**
     * Used after bookmarks change elsewhere. It refreshes the cache before re-checking whether url
     * is bookmarked.
     */
    fun reloadBookmark(url: String) {
        viewModelScope.launch {
            initBookmark()
            fireEvent(EVENT_IS_BOOKMARK, isBookmark(url))
        }
    }

    fun saveCurSearch(searchContent: String, contentType: Long) {
        // An empty query or the start page URL is ignored, so neither one is ever written to
        // search history.
        if (searchContent.isEmpty() || searchContent == DEF_URL) {
            return
        }
        // The timestamp is taken when the call is made, not when the IO write runs.
        val search = SearchHistory(content = searchContent, type = contentType, searchTime = System.currentTimeMillis())
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                SearchHistoryStore.add(search)
            }
        }
    }

    fun saveCurToHistory() {
        // the start page is not kept in the history
        if (curBookmark.url == DEF_URL) return
        // History entries are written with sortOrder 1, while toggleBookmark writes bookmarks with
        // sortOrder 0. The same curBookmark object is handed to save on the IO dispatcher.
        if (curBookmark.url != null) {
            curBookmark.createdTime = System.currentTimeMillis()
            curBookmark.sortOrder = 1
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    BookmarkRepository.save(curBookmark)
                }
            }
        }
    }

    /**
     * The icon is stored first. If the URL differs from the current one, the bookmark moves to the
     * new URL and the old title is dropped. updateCurHistory then runs only when a title for this
     * same URL has already been set, so an icon and its title are saved together.
     */
    fun setWebIcon(url: String?, icon: Bitmap?) {
        Logger.info("BrowserVM", "setWebIcon")
        curBookmark.icon = icon
        if (url != curBookmark.url) {
            curBookmark.url = url
            curBookmark.title = null
        }
        if (!curBookmark.title.isNullOrEmpty() && curBookmark.icon != null) {
            Logger.debug("BrowserVM", "setWebIcon title -> ${curBookmark.title}")
            Logger.debug("BrowserVM", "setWebIcon logo -> ${curBookmark.icon}")
            updateCurHistory()
        }
    }

    /**
     * The title is assigned before the URL check, so it survives a URL change while the old icon
     * is cleared. It fires the loaded event again so observers can pick up the title, then saves
     * the page to history.
     */
    fun setWebTitle(url: String, title: String) {
        Logger.info("BrowserFragment", "setWebTitle url=$url title=$title webUrl=${curBookmark.url}")
        curBookmark.title = title
        fireEvent(EVENT_URL_LOADED, url)
        Logger.debug("BrowserFragment", "setWebTitle ${curBookmark.title}")
        if (url != curBookmark.url) {
            curBookmark.url = url
            curBookmark.icon = null
        }
        saveCurToHistory()
        Logger.debug("BrowserVM", "setWebTitle() curBookmark.title -> ${curBookmark.title}")
    }

    /**
     * Counts the stored shortcuts off the main thread and reports the count to analytics.
     */
    fun shortcutCountStatistic() {
        viewModelScope.launch {
            val shortcutCount = withContext(Dispatchers.IO) {
                ShortcutRepository.count()
            }
            Analytics.logShortcutCount(shortcutCount)
        }
    }

    /**
     * The exists-or-not decision uses the cached list. If the URL is already there, that entry is
     * deleted; otherwise curBookmark is saved as a new bookmark.
     */
    fun toggleBookmark() {
        if (curBookmark.url == null) return
        viewModelScope.launch {
            Logger.debug("BrowserVM", "i am launch")
            val url = curBookmark.url!!
            var add: Boolean
            // Both branches yield the Boolean returned by delete or save. That value decides
            // whether the UI is updated.
            val result = checkIsFav(url).let { item ->
                withContext(Dispatchers.IO) {
                    if (item != null) {
                        Logger.debug("BrowserVM", "item != null")
                        Analytics.logAction("del", item.url ?: "null", "browser")
                        BookmarkRepository.delete(item)
                    } else {
                        Logger.debug("BrowserVM", "item == null")
                        Analytics.logAction("add", curBookmark.url ?: "null", "browser")
                        Logger.debug("BrowserVM", "add url: ${curBookmark.url}")
                        curBookmark.createdTime = System.currentTimeMillis()
                        curBookmark.sortOrder = 0
                        BookmarkRepository.save(curBookmark)
                    }
                }
            }
            // On a false result, no event or toast is sent and the cache is left as it was.
            if (!result) return@launch
            Logger.debug("BrowserVM", "has result")
            // The cache is reloaded and checked again, so the event and toast reflect what storage
            // now holds rather than which branch ran. For example, if the save reports success but
            // no matching row is loaded back, the "removed" text is shown.
            initBookmark()
            add = checkIsFav(url) != null
            fireEvent(EVENT_IS_BOOKMARK, add)
            Toast.makeText(
                context,
                context.getString(if (add) R.string.added_to_bookmark else R.string.remove_bookmark),
                Toast.LENGTH_SHORT
            ).show()

        }
    }

    /**
     * The query is stored as search history with content type 1.
     */
    fun triggerGoogleSearch(query: String) {
        Analytics.logEvent("google_search", query)
        saveCurSearch(query, 1L)
        Logger.log("google_search", query)
    }

    /**
     * Marks the current record with history sortOrder 1, then updates the stored icon using the
     * current title and icon.
     */
    fun updateCurHistory() {
        curBookmark.sortOrder = 1
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                BookmarkRepository.updateIcon(curBookmark.title, curBookmark.icon)
            }
        }
    }

    /**
     * update web snapshot
     */
    fun updatePreview(tabId: String, view: VaultWebView) {
        // Reads the current uid at call time. The preview file is saved under that uid and the tab
        // id.
        val uid = SessionHolder.getInstance().currentUid()
        viewModelScope.launch {
            // The snapshot is one third of the view's size in each direction: a 1080×1920 view
            // gives a 360×640 bitmap.
            val width = (view.width / 3f).toInt()
            val height = (view.height / 3f).toInt()
            val mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            Canvas(mBitmap).apply {
                // Scaling by one third makes the full-size view fit the small bitmap. Translating
                // by the negative scroll offset draws the part currently on screen instead of the
                // top of the page.
                scale(1f / 3, 1f / 3)
                translate(-view.scrollX.toFloat(), -view.scrollY.toFloat())
                // Fills the bitmap with white before drawing, so transparent parts of the page
                // show as white in the preview.
                drawColor(Color.WHITE)
                view.draw(this)
            }
            // Runs inside viewModelScope, so saving the bitmap happens on the main dispatcher. The
            // value returned by savePreview is then attached to the tab in TabManager.
            val preview = BrowserStateStore.savePreview(context, mBitmap, tabId, uid)
            Logger.debug("updatePreview", "save 01 $preview")
            TabManager.setPreview(tabId, preview)
            Logger.debug("updatePreview", "save 03 $preview")
        }
    }

    /**
     * update tabs count
     */
    fun updateTabsCount() {
        // Reads the count directly from TabManager and publishes it as an Int.
        fireEvent(EVENT_TABS_COUNT, TabManager.tabCount())
    }

    /**
     * add shortcut
     */
    fun addShortcut(shortcut: WebsiteShortcut) {
        // Whatever add returns is shown to the user as a short toast on the main thread.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                ShortcutRepository.add(shortcut)
            }
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The delete result is turned into a string and returned to the JS bridge caller through the
     * callback.
     */
    fun deleteShortcutById(id: Int, callback: CallBackFunction) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                ShortcutRepository.deleteById(id)
            }
            callback.onCallBack(result.toString())
        }
    }

    /**
     * Passes the JSON from the shortcut store to the bridge callback unchanged.
     */
    fun getAllShortcutsJson(callback: CallBackFunction) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                ShortcutRepository.getAllJson()
            }
            callback.onCallBack(result)
        }
    }

}
