/*
 * Subclass of WebChromeClient that stores one optional lambda per event and forwards WebView
 * callbacks for title, icon, progress and file choosing to them. Each setter replaces the earlier
 * lambda. Events that arrive with no lambda set are dropped.
 */
package lib.app.browser

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Hands a page's title, icon, progress and file choosers to the callbacks the browser screen sets. */
open class ChromeClient : WebChromeClient() {
    private var openFileChooser: ((ValueCallback<Uri>?) -> Unit)? = null
    private var showFileChooser: ((ValueCallback<Array<Uri>>?, FileChooserParams?) -> Boolean)? = null
    private var receivedTitle: ((String, String) -> Unit)? = null
    private var receivedIcon: ((String?, Bitmap?) -> Unit)? = null
    private var progress: ((Int) -> Unit)? = null

    fun setOpenFileChooserCallback(callback: (ValueCallback<Uri>?) -> Unit) {
        openFileChooser = callback
    }

    fun setShowFileChooserCallback(callback: (ValueCallback<Array<Uri>>?, FileChooserParams?) -> Boolean) {
        showFileChooser = callback
    }

    /** Gets the page's url and title. */
    fun setReceivedTitleCallback(callback: (String, String) -> Unit) {
        receivedTitle = callback
    }

    /** Gets the page's url and icon. */
    fun setReceivedIconCallback(callback: (String?, Bitmap?) -> Unit) {
        receivedIcon = callback
    }

    fun setProgressCallback(callback: (Int) -> Unit) {
        progress = callback
    }

    /** What WebViews before Android 5 call for an upload field. */
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
        openFileChooser?.invoke(uploadMsg)
    }

    /**
     * Returning false tells WebView that no chooser will open. When a handler is set, its Boolean
     * is returned instead, and a true result means callback.onReceiveValue must be called later.
     */
    override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean =
        showFileChooser?.invoke(callback, params) ?: false

    override fun onReceivedTitle(view: WebView, title: String) {
        // view.url can be null, for example before a page commits, so it is passed on as an empty
        // string; the icon callback receives it as nullable instead.
        receivedTitle?.invoke(view.url.orEmpty(), title)
    }

    override fun onReceivedIcon(view: WebView, icon: Bitmap) {
        receivedIcon?.invoke(view.url, icon)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // newProgress runs from 0 to 100, as WebView reports it.
        progress?.invoke(newProgress)
    }
}
