/*
 * Tells DiffUtil how tab lists change. Tabs match by id and count as unchanged when preview and
 * title both match. A changed tab yields a Bundle that holds only the differing fields, under the
 * DIFF_KEY constants.
 */
package com.valvatec.page.browser

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import base.common.data.model.TabEntity

class TabDiff :
    DiffUtil.ItemCallback<TabEntity>() {
    override fun areItemsTheSame(
        oldItem: TabEntity,
        newItem: TabEntity
    ): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(
        oldItem: TabEntity,
        newItem: TabEntity
    ): Boolean {
        // Other TabEntity fields are not compared, so changes to them trigger no rebind.
        return oldItem.preview == newItem.preview
                && oldItem.title == newItem.title
    }

    override fun getChangePayload(oldItem: TabEntity, newItem: TabEntity): Bundle? {
        // DiffUtil asks for a payload only when contents differ, so at least one key is set.
        val diffBundle = Bundle()
        if (oldItem.title != newItem.title) {
            diffBundle.putString(DIFF_KEY_TITLE, newItem.title)
        }
        if (oldItem.preview != newItem.preview) {
            diffBundle.putString(DIFF_KEY_PREVIEW, newItem.preview)
        }
        return diffBundle
    }

    companion object {

        const val DIFF_KEY_TITLE = "diff_key_title"
        const val DIFF_KEY_PREVIEW = "diff_key_preview"
    }
}
