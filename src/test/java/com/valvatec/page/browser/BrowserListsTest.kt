/*
 * Covers the three lists the browser page opens over its web view: bookmarks, history and the
 * search screen's past searches. Each test stores rows straight through BookmarkRepository or
 * SearchHistoryStore on the IO dispatcher. It then opens the browser with openBrowser and reaches
 * a list through the more menu or a search action. Finally it acts on rows and checks both the
 * rows shown and what the store holds. Rows are reread through lambdas, since the adapter replaces
 * its views after each change, and waitFor polls until each asynchronous reload lands.
 */
package com.valvatec.page.browser

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.common.web.UrlHelper
import base.lib.data.SearchHistoryStore
import com.valvatec.R
import com.valvatec.common.dialog.WarnDialog
import com.valvatec.pojo.browser.Bookmark
import com.valvatec.pojo.browser.SearchHistory
import core.app.data.BookmarkRepository
import lib.app.browser.WebClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.text.SimpleDateFormat

/** The lists the browser opens over its page: bookmarks, history and the search screen. */
@RunWith(RobolectricTestRunner::class)
class BrowserListsTest {
    /**
     * Clears tabs, cached web views and the relock flag, so each test opens the browser on one
     * fresh tab.
     */
    @Before
    fun reset() = resetBrowserState()

    /**
     * By default a bookmark gets sortOrder 0 and a creation time of now. The history test passes
     * sortOrder 1 for entries that must appear in history, while 0 keeps an entry out of it.
     */
    private fun save(url: String, title: String, sortOrder: Long = 0, time: Long = System.currentTimeMillis()) = io {
        BookmarkRepository.save(Bookmark().also { it.url = url; it.title = title; it.sortOrder = sortOrder; it.createdTime = time })
    }

    private fun App.list(id: Int) = view<RecyclerView>(id)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Presses the positive button of the WarnDialog that host shows under the tag "dialog"; the
     * list fragments, not the browser itself, own these dialogs.
     */
    private fun App.confirm(host: androidx.fragment.app.Fragment) {
        (host.childFragmentManager.findFragmentByTag("dialog") as WarnDialog).requireView().findViewById<View>(R.id.dialog_positive).performClick()
        idle()
    }

    @Test
    fun bookmarkListOpensEditsDeletesAndDeletesASelection() {
        // Four bookmarks with the default sortOrder; the list must show them in the order they
        // were saved.
        listOf("Alpha", "Beta", "Gamma", "Delta").forEach { save("https://${it.lowercase()}.example/", it) }
        val app = openBrowser()
        app.click(R.id.image_more)
        clickPopupItem("Bookmarks")
        val rows = { app.list(R.id.rv_record_list).rows() }
        waitFor("the bookmarks") { rows().size == 4 }
        assertEquals(listOf("Alpha", "Beta", "Gamma", "Delta"), rows().map { it.text(R.id.text_website_title) })

        rows()[0].findViewById<View>(R.id.image_record_item_option).performClick()
        clickPopupItem("Edit")
        // Both the bookmark and the history lists are child fragments of the browser under the tag
        // history_list; the edit dialog is in turn a child of the list.
        val list = app.browser.childFragmentManager.findFragmentByTag("history_list")!!
        val edit = list.childFragmentManager.findFragmentByTag("edit_bookmark_dialog")!!.requireView()
        edit.findViewById<EditText>(R.id.edit_bookmark_name).setText("Alpha news")
        edit.findViewById<EditText>(R.id.edit_bookmark_url).setText("alpha.example")
        edit.findViewById<View>(R.id.text_save).performClick()
        waitFor("the edited row") { rows()[0].text(R.id.text_website_addr) == "https://alpha.example/" }
        // The row may show the edit before the database has it.
        waitFor("the stored edit") { io { BookmarkRepository.loadAll(app.activity) }.single { it.url == "https://alpha.example/" }.title == "Alpha news" }

        // After the edit, row 1 is Beta; deleting it from its option menu leaves Alpha news, Gamma
        // and Delta.
        rows()[1].findViewById<View>(R.id.image_record_item_option).performClick()
        clickPopupItem("Delete")
        waitFor("the deleted row") { rows().size == 3 }

        // The long press starts selection mode with Alpha. The plain tap then adds Gamma to the
        // selection instead of opening it, which enables the delete action.
        rows()[0].performLongClick()
        rows()[1].performClick()
        idle()
        assertTrue(app.view<View>(R.id.text_delete).isEnabled)
        // Deleting a selection asks for confirmation first; confirm is given the list fragment
        // because it hosts the WarnDialog.
        app.click(R.id.text_delete)
        app.confirm(list)
        waitFor("the selection deleted") { rows().size == 1 }
        assertEquals(listOf("https://delta.example/"), io { BookmarkRepository.loadAll(app.activity) }.map { it.url })

        // Outside selection mode a tap opens the bookmark in the page and hides the overlay layout
        // the lists are shown in.
        rows()[0].performClick()
        idle()
        assertEquals("https://delta.example/", app.web.lastLoadedUrl)
        assertEquals(View.GONE, app.view<View>(R.id.layout_for_search_history).visibility)
    }

    @Test
    fun historyIsGroupedByDayAndCanBeDeletedOneByOneOrCleared() {
        val now = System.currentTimeMillis()
        // A day earlier puts Old under its own dated header, apart from today's entries.
        val yesterday = now - 24 * 3600 * 1000
        // sortOrder 1 marks history entries, and time orders them within a day: Two, one second
        // newer, is shown above One.
        save("https://one.example/", "One", 1, now - 1000)
        save("https://two.example/", "Two", 1, now)
        save("https://old.example/", "Old", 1, yesterday)
        // Kept has sortOrder 0, so it stays out of the history list and survives the clear.
        save("https://kept.example/", "Kept")
        val app = openBrowser()
        app.click(R.id.image_more)
        clickPopupItem("History")
        val rows = { app.list(R.id.rv_record_list).rows() }
        waitFor("the history") { rows().size == 5 }
        val day = SimpleDateFormat("yyyy.MM.dd").format(yesterday)
        // Five rows: a header row with its date visible before each day's entries, giving Today,
        // Two, One, yesterday as yyyy.MM.dd, Old; entry rows read as "".
        assertEquals(listOf("Today", "", "", day, ""), rows().map { if (it.findViewById<View>(R.id.text_date).visibility == View.VISIBLE) it.text(R.id.text_date) else "" })
        assertEquals("One", rows()[2].text(R.id.text_website_title))

        // In the history list the option button deletes the entry at once, with no popup, unlike
        // in the bookmark list.
        rows()[2].findViewById<View>(R.id.image_record_item_option).performClick()
        waitFor("one entry deleted") { rows().size == 4 }
        // The stored history must agree with the list: Two then Old remain.
        assertEquals(listOf("Two", "Old"), io { BookmarkRepository.getHistory(app.activity, 1) }.map { it.title })

        // The clear action lives in the toolbar menu and is invoked by its id rather than by a
        // tap.
        app.view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_menu_clear, 0)
        idle()
        app.confirm(app.browser.childFragmentManager.findFragmentByTag("history_list")!!)
        waitFor("the history cleared") { rows().isEmpty() }
        assertEquals("No history yet", app.view<TextView>(R.id.text_img_content).text)
        assertEquals(listOf("Kept"), io { BookmarkRepository.loadAll(app.activity) }.map { it.title })
    }

    @Test
    fun searchScreenReusesRemovesAndClearsItsHistory() {
        // The times 1000, 2000 and 3000 set the order, and the list shows the newest first:
        // weather, the news URL, kittens.
        io {
            SearchHistoryStore.add(SearchHistory("kittens", 1, 1000))
            SearchHistoryStore.add(SearchHistory("https://news.example/", 0, 2000))
            SearchHistoryStore.add(SearchHistory("weather", 1, 3000))
        }
        val app = openBrowser()
        // Calling the web client with SEARCH_ACTION opens the search screen without a tap on the
        // page.
        app.web.webViewClient.shouldOverrideUrlLoading(app.browser.webview, WebClient.SEARCH_ACTION)
        val rows = { app.list(R.id.rv_search_history).rows() }
        waitFor("the search history") { rows().size == 3 }
        assertEquals(listOf("weather", "https://news.example/", "kittens"), rows().map { it.text(R.id.text_search_content) })

        // Tapping the oldest entry, kittens, runs it as a search on SEARCH_URL and renews its
        // time, so it moves to the top of the store.
        rows()[2].performClick()
        idle()
        assertEquals(UrlHelper.SEARCH_URL + "kittens", app.web.lastLoadedUrl)
        waitFor("the reused entry first") { io { SearchHistoryStore.loadAll(app.activity) }.first().content == "kittens" }

        app.web.webViewClient.shouldOverrideUrlLoading(app.browser.webview, WebClient.SEARCH_ACTION)
        waitFor("the search history again") { rows().size >= 3 }
        // One row per search: the reused one moved up, and the search that it ran added none.
        assertEquals(listOf("kittens", "weather", "https://news.example/"), rows().map { it.text(R.id.text_search_content) })
        val count = rows().size
        // Removal goes through the long-press popup menu, in the same way as on the home grid.
        rows().first { it.text(R.id.text_search_content) == "weather" }.performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_menu_remove))
        waitFor("the removed entry") { rows().size == count - 1 }
        assertFalse(rows().any { it.text(R.id.text_search_content) == "weather" })

        // Clearing asks for confirmation in a WarnDialog owned by the search_list fragment; once
        // the list is empty, the clear button is disabled.
        app.click(R.id.text_clear)
        app.confirm(app.browser.childFragmentManager.findFragmentByTag("search_list")!!)
        waitFor("the cleared history") { rows().isEmpty() }
        assertFalse(app.view<View>(R.id.text_clear).isEnabled)

        app.view<EditText>(R.id.edit_search).setText("example.org")
        app.view<EditText>(R.id.edit_search).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        idle()
        assertEquals("https://example.org", app.web.lastLoadedUrl)
    }

    @Test
    fun aSelectionAfterTheListReloadsIsOfTheShownBookmarks() {
        listOf("Alpha", "Beta", "Gamma").forEach { save("https://${it.lowercase()}.example/", it) }
        val app = openBrowser()
        app.click(R.id.image_more)
        clickPopupItem("Bookmarks")
        val rows = { app.list(R.id.rv_record_list).rows() }
        waitFor("the bookmarks") { rows().size == 3 }
        rows()[0].performLongClick()
        idle()
        // Long-pressing started a selection; calling onBackPressed directly on the list fragment
        // ends it before the reload.
        val list = app.browser.childFragmentManager.findFragmentByTag("history_list") as BrowserBookmarkFragment
        list.onBackPressed()
        // The list is shown again, as after a return to the app: it reloads its bookmarks.
        app.browser.childFragmentManager.beginTransaction().detach(list).commitNow()
        // commitNow runs each transaction at once, so the list is already reloading when waitFor
        // starts polling.
        app.browser.childFragmentManager.beginTransaction().attach(list).commitNow()
        waitFor("the reloaded bookmarks") { rows().size == 3 }
        // Alpha is deleted through its option menu, leaving Beta and Gamma.
        rows()[0].findViewById<View>(R.id.image_record_item_option).performClick()
        clickPopupItem("Delete")
        waitFor("the deleted row") { rows().size == 2 }

        // Beta is now row 0. Deleting the new selection must leave only Gamma, which shows that
        // the selection refers to the bookmark shown in that row after the reload.
        rows()[0].performLongClick()
        idle()
        app.click(R.id.text_delete)
        app.confirm(list)
        waitFor("the selection deleted") { rows().size == 1 }
        assertEquals(listOf("Gamma"), io { BookmarkRepository.loadAll(app.activity) }.map { it.title })
    }
}
