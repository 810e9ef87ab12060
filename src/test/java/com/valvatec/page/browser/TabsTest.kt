/*
 * Tests the tab limit and the tab switcher end to end. The browser opens on one site, and the more
 * menu adds tabs until a toast refuses more. The switcher grid must then show ten cards with
 * snapshot files. One tab is closed by its button and another by a swipe, and the first tab is
 * reopened with its original WebView. Clearing all tabs then makes going back create a fresh tab
 * on the start page. The private helpers read the switcher's RecyclerView and scroll a card into
 * view first, since only laid-out positions have view holders.
 */
package com.valvatec.page.browser

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import base.common.tab.TabManager
import com.valvatec.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    private val site = "https://example.com/"

    @Before
    fun reset() = resetBrowserState()

    private fun App.grid() = view<RecyclerView>(R.id.recycler_tabs)
    /**
     * The adapter's count is read before idle runs, so the idle only applies a pending update in
     * time for the next read.
     */
    private fun App.count() = grid().adapter!!.itemCount.also { idle() }

    /** The tab card at [position], scrolled into view. */
    private fun App.tab(position: Int): View {
        grid().scrollToPosition(position)
        idle()
        return grid().findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun tabsOpenUpToTenAndTheSwitcherSelectsClosesAndClearsThem() {
        val app = openBrowser(site)
        val siteView = app.browser.webview
        // Ten presses from one open tab: nine of them reach the limit of ten, and the tenth is
        // refused with the toast.
        repeat(10) {
            app.click(R.id.image_more)
            clickPopupItem("New tab")
        }
        assertEquals("You can open at most 10 tabs", ShadowToast.getTextOfLatestToast())
        assertEquals(10, TabManager.tabCount())
        assertEquals("10", app.view<TextView>(R.id.text_tab_switcher).text)

        app.click(R.id.image_switcher_bg)
        assertEquals(R.id.tabSwitcherFragment, app.nav.currentDestination!!.id)
        waitFor("the tab grid") { app.count() == 10 }
        // Each tab's preview is a file path, and the wait lasts until all ten files exist on disk.
        waitFor("the snapshots") { TabManager.tabsLiveData().value!!.count { it.preview?.let(::File)?.exists() == true } == 10 }
        assertEquals(site, app.tab(0).findViewById<TextView>(R.id.text_tab_title).text)

        // The last card, position 9, is closed through its own close button.
        app.tab(9).findViewById<View>(R.id.image_tab_close).performClick()
        waitFor("a closed tab") { app.count() == 9 }
        val rv = app.grid()
        val swipe = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // ItemTouchHelper keeps its callback in a private field, which is read by reflection so
        // that a swipe can be delivered without a touch gesture.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(swipe) as ItemTouchHelper.Callback
        // Position 8 is scrolled into view first, so that it has a view holder to swipe.
        app.tab(8)
        callback.onSwiped(rv.findViewHolderForAdapterPosition(8)!!, ItemTouchHelper.LEFT)
        waitFor("a swiped tab") { app.count() == 8 }
        assertEquals(8, TabManager.tabCount())

        // Tab 0 is the original tab, and selecting it must bring back the same WebView object with
        // its page still loaded.
        app.tab(0).performClick()
        idle()
        assertEquals(R.id.browserFragment, app.nav.currentDestination!!.id)
        assertSame(siteView, app.browser.webview)
        assertEquals(site, app.web.lastLoadedUrl)
        assertEquals("8", app.view<TextView>(R.id.text_tab_switcher).text)

        app.click(R.id.image_switcher_bg)
        // Delete all empties the grid; going back then opens one new tab, with a new WebView, on
        // DEF_PAGE.
        app.click(R.id.image_delete_all)
        waitFor("no tabs") { app.count() == 0 }
        app.click(R.id.image_go_back)
        assertEquals(R.id.browserFragment, app.nav.currentDestination!!.id)
        assertEquals(1, TabManager.tabCount())
        assertTrue(app.browser.webview !== siteView)
        waitFor("a new tab's start page") { app.web.lastLoadedUrl == BrowserFragment.DEF_PAGE }
    }
}
