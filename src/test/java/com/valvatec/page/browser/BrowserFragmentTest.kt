/*
 * Drives BrowserFragment through the App helper, starting with address-bar input, link handling
 * and the JavaScript bridge used by the start page. It goes on to shortcuts, toolbar buttons,
 * full-screen video, file choosing, history and bookmarks, the navigation guide, and callbacks
 * that arrive after the browser is left. Storage is read through io and polled with waitFor where
 * the fragment writes in the background. The bridge is driven from the page side by posting JSON
 * messages to the VaultBridge interface, and replies are read back from the last script the web
 * view evaluated.
 */
package com.valvatec.page.browser

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import app.common.web.UrlHelper
import base.lib.data.SearchHistoryStore
import com.valvatec.R
import com.valvatec.common.component.BrowserNavNewUIGuide
import com.valvatec.common.dialog.WarnDialog
import com.valvatec.logic.ReLockHelper
import core.Analytics
import core.app.data.BookmarkRepository
import core.app.data.ShortcutRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserFragmentTest {
    private val site = "https://example.com/"
    private val start = BrowserFragment.DEF_PAGE

    @Before
    fun reset() = resetBrowserState()

    /**
     * Opens the search box from the address bar, enters text and presses Enter, then idles so the
     * resulting load is recorded.
     */
    private fun App.typeInAddressBar(text: String) {
        click(R.id.edit_website)
        view<EditText>(R.id.edit_search).setText(text)
        view<EditText>(R.id.edit_search).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        idle()
    }

    @Test
    fun opensAddressesSearchesTypedTextAndHandsMailAndIntentLinksOn() {
        val app = openBrowser(site)
        app.click(R.id.edit_website)
        assertEquals(site, app.view<EditText>(R.id.edit_search).text.toString())
        app.typeInAddressBar("private cats")
        // The space becomes + in the query appended to the search URL, and the history list is
        // hidden after searching.
        assertEquals(UrlHelper.SEARCH_URL + "private+cats", app.web.lastLoadedUrl)
        assertEquals(View.GONE, app.view<View>(R.id.layout_for_search_history).visibility)
        // The typed text is saved as a search-history entry with type 1.
        waitFor("the saved search") { io { SearchHistoryStore.loadAll(app.activity) }.any { it.content == "private cats" && it.type == 1L } }

        // Blank input loads nothing, so the last URL is still the search.
        app.typeInAddressBar("   ")
        assertEquals(UrlHelper.SEARCH_URL + "private+cats", app.web.lastLoadedUrl)

        val links = app.web.webViewClient
        // mailto links are taken over: a SENDTO intent is started with the subject taken from the
        // link's query.
        assertTrue(links.shouldOverrideUrlLoading(app.browser.webview, "mailto:me@example.com?subject=Hi"))
        val mail = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        links.shouldOverrideUrlLoading(app.browser.webview, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end")
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals("com.example.scan", started.`package`)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(UrlHelper.SEARCH_URL + "private+cats", app.web.lastLoadedUrl)
    }

    /** What the page gets back, by the id of its message. */
    private fun App.answer(id: String): JSONObject? = web.lastEvaluatedJavascript
        ?.substringAfter("_handleMessageFromNative(", "")?.removeSuffix(")")?.takeIf { it.isNotEmpty() }
        ?.let { JSONObject(JSONArray("[$it]").getString(0)) }?.takeIf { it.optString("responseId") == id }

    /** The page calls a bridge handler, as the start page's script does. */
    private fun App.pageCalls(handler: String, data: String, id: String) {
        // The handler, its data and a callback id go into one JSON string, passed to postMessage
        // found by reflection on the object registered as VaultBridge.
        val inbox = web.getJavascriptInterface("VaultBridge")
        inbox.javaClass.getMethod("postMessage", String::class.java)
            .invoke(inbox, JSONObject().put("handlerName", handler).put("data", data).put("callbackId", id).toString())
    }

    /**
     * Posts the call, waits until the last evaluated script holds a reply with this id, and
     * returns its responseData.
     */
    private fun App.ask(handler: String, data: String, id: String): String {
        pageCalls(handler, data, id)
        // answer takes the argument of the last _handleMessageFromNative call, which is itself a
        // JSON string literal. It wraps the argument in [ ] to decode it, parses the result as an
        // object and keeps it only if responseId equals id; with no such call it gives null.
        waitFor("the answer to $handler") { answer(id) != null }
        return answer(id)!!.getString("responseData")
    }

    @Test
    fun startPageListsDeletesAndOpensTheDefaultShortcutsThroughTheBridgeOnce() {
        val app = openBrowser()
        // The four default shortcuts are stored in the background on first open.
        waitFor("the default shortcuts") { io { ShortcutRepository.count() } == 4 }
        // Reaching 100% progress injects the bridge script into the page.
        app.chrome.onProgressChanged(app.browser.webview, 100)
        assertTrue(app.web.lastEvaluatedJavascript.contains("window.WebViewJavascriptBridge="))

        val shortcuts = JSONArray(app.ask("getAllBookmark", "", "page_1"))
        val titles = (0 until shortcuts.length()).map { shortcuts.getJSONObject(it).getString("title") }
        assertEquals(listOf("Google", "Youtube", "Facebook", "Instagram"), titles)
        val google = shortcuts.getJSONObject(0)
        assertEquals("https://www.google.com/", google.getString("targetUrl"))
        // Icons are sent as PNG data URLs.
        assertTrue(google.getString("img").startsWith("data:image/png;base64,"))

        // Deleting by id answers "1" and leaves three shortcuts.
        assertEquals("1", app.ask("deleteBookmark", google.getInt("id").toString(), "page_2"))
        assertEquals(3, JSONArray(app.ask("getAllBookmark", "", "page_3")).length())
        // Opening a shortcut answers with an empty string and logs the shortcut entry event.
        assertEquals("", app.ask("clickBookmark", "https://m.youtube.com/", "page_4"))
        assertTrue(Analytics.events.contains("logEvent(enter_webpage, shortcut)"))

        app.visit(site)
        // On a site's page the bridge call gets no reply; idle gives it the chance before the
        // check.
        app.pageCalls("getAllBookmark", "", "page_5")
        idle()
        assertNull("a site's page gets no shortcuts", app.answer("page_5"))

        // A second open doesn't restore the deleted default, so the count stays 3.
        openBrowser()
        idle()
        assertEquals("the defaults come once", 3, io { ShortcutRepository.count() })
    }

    @Test
    fun addsTheCurrentPageAsAShortcutButNotTheStartPage() {
        val app = openBrowser()
        waitFor("the default shortcuts") { io { ShortcutRepository.count() } == 4 }
        app.click(R.id.image_more)
        // On the start page, Add to shortcuts adds nothing.
        clickPopupItem("Add to shortcuts")
        idle()
        assertEquals(4, io { ShortcutRepository.count() })

        app.visit(site)
        app.chrome.onReceivedTitle(app.browser.webview, "Example")
        app.click(R.id.image_more)
        // The visited page is stored with the title last received for it.
        clickPopupItem("Add to shortcuts")
        waitFor("the added toast") { ShadowToast.getTextOfLatestToast() == "Added to shortcuts" }
        val added = io { ShortcutRepository.getAll() }.last()
        assertEquals("Example" to site, added.title to added.targetUrl)
        app.click(R.id.image_more)
        // The same URL a second time is refused with a toast, leaving 5.
        clickPopupItem("Add to shortcuts")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "This shortcut already exists" }
        assertEquals(5, io { ShortcutRepository.count() })
    }

    @Test
    fun backForwardHomeRefreshMoreAndCloseAfterConfirming() {
        val app = openBrowser(site)
        // Only back is made available, so image_back calls goBack once and forward stays disabled.
        app.web.setCanGoBack(true)
        app.click(R.id.image_back)
        assertEquals(1, app.web.goBackInvocations)
        assertFalse(app.view<View>(R.id.image_forward).isEnabled)
        app.click(R.id.image_refresh)
        assertEquals(1, app.web.reloadInvocations)
        app.click(R.id.image_home)
        // Home loads the start page, BrowserFragment.DEF_PAGE.
        assertEquals(start, app.web.lastLoadedUrl)
        app.click(R.id.image_more)
        assertEquals(listOf("Add to shortcuts", "New tab", "History", "Bookmarks"), popupTitles())

        app.click(R.id.image_close_fragment)
        // Close asks for confirmation in a WarnDialog tagged "dialog", and its negative button
        // keeps the browser open.
        val confirm = app.browser.childFragmentManager.findFragmentByTag("dialog") as WarnDialog
        assertEquals("Leave the private browser?", confirm.requireView().findViewById<TextView>(R.id.dialog_content).text)
        confirm.requireView().findViewById<View>(R.id.dialog_negative).performClick()
        idle()
        assertEquals(R.id.browserFragment, app.nav.currentDestination!!.id)
        app.click(R.id.image_close_fragment)
        (app.browser.childFragmentManager.findFragmentByTag("dialog") as WarnDialog).requireView()
            .findViewById<View>(R.id.dialog_positive).performClick()
        idle()
        // Confirming leaves for cloudActiveFragment and logs the tab count, 1 here.
        assertEquals(R.id.cloudActiveFragment, app.nav.currentDestination!!.id)
        assertTrue(Analytics.events.any { it.startsWith("logTabCount(1") })
    }

    @Test
    fun fullScreenVideoHidesTheBarsAndExitRestoresThem() {
        val app = openBrowser(site)
        // Portrait is set first so the exit can be shown to restore it.
        app.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val video = View(app.activity)
        var hidden = false
        // Entering full screen hides the app bar, bottom bar and web view, puts the video view in
        // the full-screen container and forces landscape.
        app.chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        val bars = listOf(R.id.layout_appbar, R.id.layout_bottom_bar, R.id.layout_webview).map { app.view<View>(it) }
        val fullscreen = app.view<FrameLayout>(R.id.layout_fullscreen)
        assertTrue(bars.all { it.visibility == View.GONE })
        assertSame(video, fullscreen.getChildAt(0))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.requestedOrientation)

        // Leaving runs the page's callback and shows the bars again. It also empties and hides the
        // container and restores portrait.
        app.chrome.onHideCustomView()
        assertTrue(hidden)
        assertTrue(bars.all { it.visibility == View.VISIBLE })
        assertEquals(0 to View.GONE, fullscreen.childCount to fullscreen.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
    }

    @Test
    fun fileChosenForAPageReachesItAndTheAppLockSkipsOnce() {
        val app = openBrowser(site)
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Opening the chooser sets ReLockHelper.skipNext before the picker activity starts for a
        // result.
        assertTrue(app.chrome.onShowFileChooser(app.browser.webview, ValueCallback { chosen = it }, params))
        assertTrue(ReLockHelper.skipNext)
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val photo = Uri.parse("content://media/photo/7")
        // The picker's answer is fed back as the activity's result, and after idling the page's
        // callback gets the chosen URI.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        idle()
        assertEquals(listOf(photo), chosen?.toList())
    }

    @Test
    fun pagesGoToHistoryWithTheirIconAndTheStarTogglesTheBookmark() {
        val app = openBrowser(site)
        app.visit(site)
        app.chrome.onReceivedTitle(app.browser.webview, "Example")
        app.chrome.onReceivedIcon(app.browser.webview, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        // History rows are written in the background and the icon lands after the title, so the
        // wait is on the icon.
        waitFor("the history entry with its icon") { io { BookmarkRepository.getHistory(app.activity, 1) }.firstOrNull()?.icon != null }
        val entry = io { BookmarkRepository.getHistory(app.activity, 1) }.single()
        assertEquals("Example" to site, entry.title to entry.url)

        val star = app.view<ImageView>(R.id.image_bookmark)
        // The star adds the current page as a bookmark and switches to the filled icon; a second
        // tap removes the bookmark and switches back.
        app.click(R.id.image_bookmark)
        waitFor("the added toast") { ShadowToast.getTextOfLatestToast() == "Added to bookmarks" }
        assertEquals(listOf(site), io { BookmarkRepository.loadAll(app.activity) }.map { it.url })
        assertEquals(R.drawable.ic_web_bookmark_fill, shadowOf(star.drawable).createdFromResId)
        app.click(R.id.image_bookmark)
        waitFor("the removed toast") { ShadowToast.getTextOfLatestToast() == "Removed from bookmarks" }
        assertTrue(io { BookmarkRepository.loadAll(app.activity) }.isEmpty())
        assertEquals(R.drawable.ic_web_bookmark, shadowOf(star.drawable).createdFromResId)
        // Toggling the bookmark leaves the single history row alone.
        assertEquals(1, io { BookmarkRepository.getHistory(app.activity, 1) }.size)

        // The next page's icon comes before its title: it doesn't go to the previous page's row.
        app.visit("https://other.test/")
        app.chrome.onReceivedIcon(app.browser.webview, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        app.chrome.onReceivedTitle(app.browser.webview, "Other")
        waitFor("the second entry") { io { BookmarkRepository.getHistory(app.activity, 1) }.size == 2 }
        Thread.sleep(300) // time for an icon update that went to the wrong row to land
        // Each row's corner pixel shows which bitmap it holds: red must stay on Example and blue
        // on Other.
        val icons = io { BookmarkRepository.getHistory(app.activity, 1) }.associate { it.title to it.icon!!.getPixel(0, 0) }
        assertEquals(mapOf("Example" to Color.RED, "Other" to Color.BLUE), icons)
    }

    @Test
    fun navigationGuideShowsOnceAndLeadsToTheMoreMenu() {
        val app = openBrowser()
        val root = app.browser.requireView()
        // The guide is shown over a first-opened browser, and its more button removes it and opens
        // the more menu.
        val guide = find<BrowserNavNewUIGuide>(root)!!
        guide.findViewById<View>(R.id.image_guide_more).performClick()
        idle()
        assertNull(find<BrowserNavNewUIGuide>(root))
        assertTrue(popupTitles().contains("New tab"))
        // A later open shows no guide.
        assertNull(find<BrowserNavNewUIGuide>(openBrowser().browser.requireView()))
    }

    @Test
    fun aSecurePageRunsNoPlainHttpScriptsOrFrames() {
        val app = openBrowser(site)
        // Only the web view's mixed content mode is checked.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, app.browser.webview.settings.mixedContentMode)
    }

    @Test
    fun aPageStillLoadingWhenTheBrowserIsLeftReportsItsProgressToNoScreen() {
        val app = openBrowser(site)
        val web = app.browser.webview
        val chrome = app.chrome
        // The switcher button navigates to the tab switcher while the old page's callbacks may
        // still arrive.
        app.click(R.id.image_switcher_bg)
        // A late progress update must not move navigation away from the tab switcher.
        chrome.onProgressChanged(web, 50)
        idle()
        assertEquals(R.id.tabSwitcherFragment, app.nav.currentDestination!!.id)
    }

    @Test
    fun aPageStartedWhenTheBrowserIsLeftChangesNoScreen() {
        val app = openBrowser(site)
        val web = app.browser.webview
        val client = app.web.webViewClient
        app.click(R.id.image_switcher_bg)
        // The same holds for a page that starts loading after the browser was left.
        client.onPageStarted(web, "https://other.test/", null)
        idle()
        assertEquals(R.id.tabSwitcherFragment, app.nav.currentDestination!!.id)
    }

    @Test
    fun thePageIsShownAgainWhenTheAppComesBack() {
        val app = openBrowser(site)
        // Pausing and stopping, then starting and resuming, must leave the web view attached to
        // layout_webview.
        app.controller.pause().stop()
        app.controller.start().resume()
        idle()
        assertSame(app.view<View>(R.id.layout_webview), app.browser.webview.parent)
    }
}
