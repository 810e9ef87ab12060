package z1

import android.view.View
import com.valvatec.browser.VaultWebView

/** A view that the browser puts in place of a page it can't show, with its own hold on the web view. */
interface BrowserControl {
    fun reload()
    fun goBack()
    fun canGoBack(): Boolean
    fun onAttachWebView(parent: VaultWebView)
    fun onDetachWebView(parent: VaultWebView)
    fun onResume()
    fun onPause()
    fun getView(): View
    fun isInterceptingEnabled(): Boolean
}
