/*
 * Feeds a paging RecyclerView with IntroItem entries, repeating the list so the user can keep
 * paging. Each position is mapped back onto the list by modulo. The entry's itemType then chooses
 * the layout when a holder is created and decides whether any fields are bound. setData replaces
 * the list and redraws all items.
 */
package com.valvatec.page.start.vip_guide

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.valvatec.R
import core.IntroItem

class IntroAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    private var list: List<IntroItem> = ArrayList()
    fun setData(data: List<IntroItem>) {
        list = data
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean = list.isEmpty()

    /**
     * With 4 items, position 1199 maps to 1199 % 4 = 3. It returns null for an empty list, which
     * also avoids a modulo by zero.
     */
    private fun getItem(position: Int): IntroItem? {
        val size = list.size
        return if (size > 0) list.getOrNull(position % size) else null
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // An empty list gives type 0, which is the intro layout.
        return item?.itemType ?: 0
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // Type-0 entries are shown exactly as inflated, with nothing bound.
        val item = getItem(position) ?: return
        if (item.itemType == 1) {
            holder.setImageResource(R.id.icon_portrait, item.imageRes)
            holder.setText(R.id.tv_name, item.name)
            holder.setText(R.id.tv_date, item.date)
            holder.setText(com.pelvobex.cal.privacy.R.id.tv_comment, item.comment)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(
                    if (viewType == 0) R.layout.item_vip_intro else R.layout.item_vip_comment,
                    parent,
                    false
                )
        // Forces every item to fill its parent, so each one occupies a whole page.
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return BaseViewHolder(view)
    }

    /**
     * The count is fixed whatever the list size. With 4 items the list repeats 300 times, and with
     * an empty list every position binds nothing.
     */
    override fun getItemCount(): Int = 1200

}
