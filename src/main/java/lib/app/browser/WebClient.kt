package lib.app.browser

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valvatec.browser.VaultWebView

/** Tells the browser screen about page starts, visits and loads, and the start page's search action. */
class WebClient(private val webview: VaultWebView) : WebViewClient() {
    interface PageListener {
        fun onUrlChanged(url: String)
        fun onUrlVisited(url: String, isFirstTime: Boolean)
        fun onPageLoaded(url: String)
    }

    interface PageActionListener {
        fun onSearchClick()
    }

    private var pageListener: PageListener? = null
    private var pageActionListener: PageActionListener? = null

    fun setPageListener(listener: PageListener) {
        pageListener = listener
    }

    fun setPageActionListener(listener: PageActionListener) {
        pageActionListener = listener
    }

    /** The start page's search link opens the search screen; other schemes go through VaultWebView's rules. */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (url == SEARCH_ACTION) pageActionListener?.onSearchClick()
        else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) return false
        else webview.loadUrl(url)
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        pageListener?.onUrlChanged(url)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        pageListener?.onUrlVisited(url, !isReload)
    }

    override fun onPageFinished(view: WebView, url: String) {
        pageListener?.onPageLoaded(url)
    }

    companion object {
        /** The link of the start page's search box. */
        const val SEARCH_ACTION = "privatesearch://search"
    }
}
