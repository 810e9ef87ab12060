/*
 * Keeps an in-memory, id-sorted list of bookmarks in step with BookmarkRepository and publishes it
 * to bound views. Each change first runs its repository call on the IO dispatcher, then edits the
 * list in the view-model scope and pushes it under DATA, with NO_BOOKMARK, EDIT_CHANGED and
 * SELECT_CHANGED events for the views. The selector works on the same list object, so initData
 * refills that object in place.
 */
package com.valvatec.page.browser

import android.content.Context
import androidx.lifecycle.viewModelScope
import core.app.data.BookmarkRepository
import com.core.feature.common.logic.ItemSelector
import com.valvatec.common.ui.BaseVM
import com.valvatec.pojo.browser.Bookmark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrowserBookmarkVM(context: Context) : BaseVM(context) {
    /**
     * Lazy, so bookmarks, declared below, is already set when it is first read. Exactly one
     * selected item sends its position in bookmarks; none, or two or more, send -1.
     */
    val selector by lazy {
        ItemSelector(bookmarks).apply {
            listener = object : ItemSelector.SelectListener<Bookmark> {
                override fun onSelectChanged(index: Int, selected: List<Bookmark>) {
                    if (selected.size == 1) {
                        fireEvent(SELECT_CHANGED, bookmarks.indexOf(selected.first()))
                    } else {
                        fireEvent(SELECT_CHANGED, -1)
                    }
                }
            }
        }
    }

    private var bookmarks = mutableListOf<Bookmark>()
    var editing: Boolean = false
        set(value) {
            field = value
            fireEvent(EDIT_CHANGED, value)
            // Leaving edit mode drops the selection; entering it leaves the selection as it is.
            if (!value) selector.clear()
        }

    fun deleteBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                BookmarkRepository.delete(bookmark)
            }
            bookmarks.remove(bookmark)
            setBindingValue(DATA, bookmarks)
            // Fired here only when the last bookmark is gone, so its value is always true.
            if (bookmarks.isEmpty()) fireEvent(NO_BOOKMARK, bookmarks.isEmpty())
        }
    }

    fun deleteSelect() {
        viewModelScope.launch {
            // The selected items are deleted one at a time off the main thread, and the same list
            // is returned so exactly those are removed from bookmarks.
            var list = withContext(Dispatchers.IO) {
                val list = selector.items
                for (item in list) {
                    BookmarkRepository.delete(item)
                }
                list
            }
            bookmarks.removeAll(list)
            setBindingValue(DATA, bookmarks)
            fireEvent(NO_BOOKMARK, bookmarks.isEmpty())
            // Goes through the setter, which fires EDIT_CHANGED and clears the selection.
            editing = false
        }
    }

    fun editBookmark(edited: Bookmark) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                BookmarkRepository.update(edited)
            }
            // Replace the entry with the same id, or append it if it is new
            val bookmark = bookmarks.find { it.id == edited.id }
            if (bookmark != null) {
                bookmarks[bookmarks.indexOf(bookmark)] = edited
            } else {
                // An appended bookmark stays at the end until the next initData sorts again.
                bookmarks.add(edited)
            }
            setBindingValue(DATA, bookmarks)
        }
    }

    fun initData() {
        viewModelScope.launch {
            val list = loadBookmarks()
            // Refilled in place, so later removals and additions change it, and the selector,
            // which holds this list, selects among the loaded bookmarks.
            bookmarks.apply { clear(); addAll(list) }
            setBindingValue(DATA, bookmarks)
            fireEvent(NO_BOOKMARK, bookmarks.isEmpty())
        }
    }

    suspend fun loadBookmarks(): List<Bookmark> {
        return withContext(Dispatchers.IO) {
            // Ascending by id, e.g. ids 7, 2, 5 come back as 2, 5, 7.
            BookmarkRepository.getRows(context).sortedBy { it.id }
        }
    }

    companion object {
        const val DATA = "_bookmark_data"
        const val EDIT_CHANGED = "_bookmark_edit_changed"
        const val NO_BOOKMARK = "_bookmark_no_bookmark"
        const val SELECT_CHANGED = "_bookmark_select_changed"
    }
}
