package com.valvatec.page.browser

import android.os.Bundle
import java.time.Duration
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebChromeClient
import android.widget.EditText
import android.widget.ListView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import base.common.tab.TabManager
import com.valvatec.R
import com.valvatec.browser.WebViewCacheHelper
import com.valvatec.logic.ReLockHelper
import com.valvatec.page.activity.MainActivity
import core.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, while database, file and network work finishes. */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Reads the database off the main thread, as the app does. */
fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

/** Forgets what an earlier test left in memory: tabs, cached web views, the lock hook, analytics. */
fun resetBrowserState() {
    TabManager.clearTabs()
    WebViewCacheHelper.clearCache()
    ReLockHelper.skipNext = false
    Analytics.events.clear()
}

/** The app as a user starts it, on one destination of its graph. */
class App(destination: Int, args: Bundle? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val nav = Navigation.findNavController(activity, R.id.nav_host_fragment)

    init {
        nav.navigate(destination, args)
        idle()
    }

    val page: Fragment get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** A tap, half a second after the last one (the app drops quicker second taps). */
    fun click(id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        view<View>(id).performClick()
        idle()
    }
}

fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

inline fun <reified T : View> find(view: View): T? = find(view, T::class.java)

/** The list of the popup menu shown last. */
@Suppress("UNCHECKED_CAST")
fun popupList(): ListView {
    idle()
    val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        .get(WindowManagerGlobal.getInstance()) as List<View>
    return windows.asReversed().firstNotNullOf { find<ListView>(it) }
}

fun popupTitles() = popupList().let { list -> (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() } }

/** Taps the item of the open popup menu whose title contains [title]. */
fun clickPopupItem(title: String) {
    val list = popupList()
    val position = popupTitles().indexOfFirst { it.contains(title) }
    list.performItemClick(list, position, 0)
    idle()
}

/** The row views of a list, once laid out. */
fun RecyclerView.rows(): List<View> {
    idle()
    return (0 until childCount).map { getChildAt(it) }
}

/** The browser, opened on [url] once its first page has loaded. */
fun openBrowser(url: String = BrowserFragment.DEF_PAGE) = App(R.id.browserFragment, bundleOf("url" to url)).also { app ->
    waitFor("the first page") { app.web.lastLoadedUrl == url }
    app.loaded(url)
    waitFor("the address bar") { app.view<EditText>(R.id.edit_website).text.toString() == url }
}

val App.browser get() = page as BrowserFragment
val App.web: ShadowWebView get() = shadowOf(browser.webview)
val App.chrome: WebChromeClient get() = web.webChromeClient

/** The WebView loads [url] as a link on a page would, and tells its clients. */
fun App.visit(url: String) {
    browser.webview.loadUrl(url)
    loaded(url)
}

/** What the WebView tells its clients when a page has loaded. */
fun App.loaded(url: String) {
    val webview = browser.webview
    web.webViewClient.onPageStarted(webview, url, null)
    web.webViewClient.doUpdateVisitedHistory(webview, url, false)
    chrome.onProgressChanged(webview, 100)
    idle()
}
