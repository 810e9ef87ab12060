/*
 * Holds the current tab list and binds each tab to a card. Taps go back to the PageFragment
 * through onTabSelected and onTabDeleted. updateData swaps in a new list and either redraws
 * everything or, after a deletion, lets DiffUtil update only the changed rows using TabDiff's
 * rules.
 */
package com.valvatec.page.browser

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import base.common.data.model.TabEntity
import base.common.ui.page.PageFragment
import com.valvatec.R
import com.valvatec.common.onSingleClick

/** The tab grid: each tab's snapshot and title; a tap selects it, its close button closes it. */
class TabSwitcherAdapter(private val listener: PageFragment) : RecyclerView.Adapter<TabSwitcherAdapter.Holder>() {
    private var tabs = listOf<TabEntity>()
    private val diff = TabDiff()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun tabAt(position: Int) = tabs[position]

    /**
     * Returns -1 when no tab has that id.
     */
    fun adapterPositionForTab(tabId: String) = tabs.indexOfFirst { it.tabId == tabId }

    fun updateData(newTabs: List<TabEntity>, wasATabDeleted: Boolean) {
        val old = tabs
        tabs = newTabs
        // Without a deletion every row is redrawn. The old list is kept only for the diff below.
        if (!wasATabDeleted) return notifyDataSetChanged()
        // tabs already holds newTabs before the updates are dispatched, so rows rebound by the
        // diff read the new list.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newTabs.size
            override fun areItemsTheSame(o: Int, n: Int) = diff.areItemsTheSame(old[o], newTabs[n])
            override fun areContentsTheSame(o: Int, n: Int) = diff.areContentsTheSame(old[o], newTabs[n])
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = tabs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_tab, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val tab = tabs[position]
        // The tag lets code that holds only the view find its tab id.
        holder.itemView.tag = tab.tabId
        holder.itemView.findViewById<TextView>(R.id.text_tab_title).text = tab.title ?: tab.url
        // The preview path is decoded on every bind. A missing preview sets a null bitmap, which
        // clears a recycled card instead of leaving another tab's snapshot.
        holder.itemView.findViewById<ImageView>(R.id.image_tab_preview).setImageBitmap(tab.preview?.let(BitmapFactory::decodeFile))
        // Each bind sets new listeners that capture this bind's tab.
        holder.itemView.onSingleClick { listener.onTabSelected(tab) }
        holder.itemView.findViewById<View>(R.id.image_tab_close).onSingleClick { listener.onTabDeleted(tab) }
    }
}
