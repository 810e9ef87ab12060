/*
 * Drives the browser home screen and the floating guide view under Robolectric. The first test
 * seeds two bookmarks off the main thread and confirms the one-time guide dialog. It then removes
 * one bookmark through its long-press menu and opens the other in the browser page. Finally it
 * starts a second App on home to check that the guide does not return and that a typed search
 * loads in the existing tab. The second test builds a bare FrameLayout and checks that
 * FabHomeGuide places its icon and tips from the target view's margins.
 */
package com.valvatec.page.browser

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.web.UrlHelper
import base.common.tab.TabManager
import com.valvatec.R
import com.valvatec.common.component.FabHomeGuide
import com.valvatec.common.dialog.BrowserGuideDialog
import com.valvatec.pojo.browser.Bookmark
import core.app.data.BookmarkRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class BrowserHomeTest {
    /**
     * Clears the shared singletons before each test; the single tab asserted at the end of the
     * first test depends on starting with no tabs.
     */
    @Before
    fun reset() = resetBrowserState()

    @Test
    fun homeShowsItsGuideOnceAndOpensOrRemovesBookmarksAndSearches() {
        io { listOf("Alpha", "Beta").forEach { t -> BookmarkRepository.save(Bookmark().also { it.url = "https://${t.lowercase()}.example/"; it.title = t }) } }
        // On first opening, home shows the guide dialog among the page's child fragments under the
        // tag "dialog".
        val app = App(R.id.browserHomeFragment)
        val guide = app.page.childFragmentManager.findFragmentByTag("dialog") as BrowserGuideDialog
        guide.requireView().findViewById<View>(R.id.dialog_positive).performClick()
        idle()
        // A lambda rather than a value, so each call rereads the rows laid out after the adapter's
        // latest update.
        val grid = { app.view<RecyclerView>(R.id.recycler_website).rows() }
        waitFor("the bookmark grid") { grid().size == 2 }
        assertEquals(setOf("Alpha", "Beta"), grid().map { it.findViewById<TextView>(R.id.text_web_title).text.toString() }.toSet())

        // The long press opens a PopupMenu; Robolectric keeps the latest one, so its click
        // listener is called directly with the remove item.
        grid().first { it.findViewById<TextView>(R.id.text_web_title).text == "Alpha" }.performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_menu_remove))
        waitFor("the removed bookmark") { grid().size == 1 }
        assertEquals(listOf("Beta"), io { BookmarkRepository.loadAll(app.activity) }.map { it.title })

        // Tapping the remaining tile navigates to the browser destination and loads that
        // bookmark's URL.
        grid()[0].performClick()
        idle()
        assertEquals(R.id.browserFragment, app.nav.currentDestination!!.id)
        waitFor("the bookmark's page") { app.web.lastLoadedUrl == "https://beta.example/" }

        // The second App shares the first one's stored data, so the guide, already confirmed,
        // finds no dialog to show.
        val again = App(R.id.browserHomeFragment)
        assertNull(again.page.childFragmentManager.findFragmentByTag("dialog"))
        // The spaces around the query must be trimmed: the loaded URL ends in "weather", not "
        // weather ".
        again.view<EditText>(R.id.edit_search).setText(" weather ")
        again.view<EditText>(R.id.edit_search).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        idle()
        waitFor("the search") { again.web.lastLoadedUrl == UrlHelper.SEARCH_URL + "weather" }
        // Back from the browser returns home; the search must have gone into the one existing tab
        // rather than opening a second.
        again.browser.onBackPressed()
        idle()
        assertEquals("the page went into the open tab", 1 to "weather", TabManager.tabCount() to TabManager.currentTab()!!.url)
    }

    @Test
    fun fabHomeGuidePutsItsIconOverTheTargetView() {
        // A plain Activity is enough, because the guide is placed against a hand-built layout, not
        // against the app's screens.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val target = View(activity).apply { id = View.generateViewId() }
        // The target sits at left 300 and top 500; these margins are the numbers the icon's
        // translation must match.
        root.addView(target, FrameLayout.LayoutParams(100, 100).apply { leftMargin = 300; topMargin = 500 })
        val guide = FabHomeGuide(activity)
        var tapped = false
        guide.setTips("Open your files here")
        guide.setIconClickCallback { tapped = true }
        root.addView(guide, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The guide reads the target's position from root by its id; the actual placement happens
        // after layout, which setContentView followed by idle brings about.
        guide.observeParent(target.id, root)
        activity.setContentView(root)
        idle()
        val icon = guide.findViewById<View>(R.id.icon)
        assertEquals(300f to 500f, icon.translationX to icon.translationY)
        // The tips are moved down to the same top, 500; their horizontal position is not checked.
        assertEquals(500f, guide.findViewById<View>(R.id.tips).translationY)
        assertEquals("Open your files here", guide.findViewById<TextView>(R.id.tips).text)
        icon.performClick()
        assertTrue(tapped)
    }
}
