/*
 * Closes a tab in the switcher when its row is swiped left or right; reordering by drag is off,
 * since onMove always refuses.
 */
package com.valvatec.browser

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import base.common.data.model.TabEntity
import com.valvatec.page.browser.TabSwitcherAdapter

/** Swiping a tab sideways closes it. */
class SwipeToCloseTabListener(private val adapter: TabSwitcherAdapter, private val callback: Callback) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    interface Callback {
        fun onTabDeleted(tab: TabEntity)
    }

    override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The row's adapter position when the swipe ends picks the tab; the callback does the
        // closing.
        callback.onTabDeleted(adapter.tabAt(viewHolder.adapterPosition))
    }
}
