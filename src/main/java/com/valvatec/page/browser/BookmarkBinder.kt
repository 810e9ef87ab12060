/*
 * Fills one bookmark cell with the bookmark's icon, or a default web icon, and a label that falls
 * back from group to title to URL.
 */
package com.valvatec.page.browser

import androidx.recyclerview.widget.RecyclerView
import com.pelvobex.cal.privacy.R
import com.valvatec.pojo.browser.Bookmark
import lib.ui.recycler.binding.RecyclerBinder

object BookmarkBinder : RecyclerBinder.ItemBinder<Bookmark> {
    override fun bind(
        view: RecyclerView,
        holder: RecyclerBinder.DataBinder,
        value: Bookmark,
        position: Int
    ) {
        holder.setImage(
            R.id.image_web_logo,
            value.icon ?: R.drawable.ic_web,
        )
        // A non-blank group beats the title: group "News" with title "Home" shows "News", and with
        // both blank the URL is shown.
        val title = if (value.group.isNullOrBlank()) {
            value.title
        } else {
            value.group
        }
        holder.setText(
            R.id.text_web_title,
            if (title.isNullOrBlank()) {
                value.url
            } else {
                title
            }, true
        )
    }

}
