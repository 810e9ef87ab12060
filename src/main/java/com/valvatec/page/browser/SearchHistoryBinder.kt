/*
 * Fills one history row: the entry's content goes into the text view and its type chooses the
 * icon.
 */
package com.valvatec.page.browser

import androidx.recyclerview.widget.RecyclerView
import com.pelvobex.cal.privacy.R
import com.valvatec.pojo.browser.SearchHistory
import lib.ui.recycler.binding.RecyclerBinder

object SearchHistoryBinder : RecyclerBinder.ItemBinder<SearchHistory> {
    override fun bind(
        recyclerView: RecyclerView,
        dataBinder: RecyclerBinder.DataBinder,
        data: SearchHistory,
        position: Int
    ) {
        dataBinder.bindValue(R.id.text_search_content, data.content)
        // Only type 1 shows ic_search; any other value, such as 0 or 2, shows ic_web.
        dataBinder.bindValue(R.id.image_search_type, if (data.type == 1L) R.drawable.ic_search else R.drawable.ic_web)
    }

}
