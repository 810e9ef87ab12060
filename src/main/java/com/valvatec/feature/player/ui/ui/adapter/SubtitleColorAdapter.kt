/*
 * Each SubtitleColor is drawn as an oval filled with its colour. A new drawable is built in code
 * on every bind instead of coming from a layout drawable.
 */
package com.valvatec.feature.player.ui.ui.adapter

import android.graphics.drawable.GradientDrawable
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.player.ui.R
import com.valvatec.feature.player.ui.model.SubtitleColor

/** Subtitle colour swatches: a round swatch each, the chosen one ringed. */
class SubtitleColorAdapter(data: MutableList<SubtitleColor>) :
    BaseQuickAdapter<SubtitleColor, BaseViewHolder>(R.layout.item_subtitle_color, data) {
    override fun convert(helper: BaseViewHolder, item: SubtitleColor) {
        helper.getView<View>(R.id.vColor).background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(item.color)
            // Only the selected colour gets a ring, in a fixed blue with the width of the qb_px_3
            // dimension. Unselected swatches have no stroke because each bind starts from a fresh
            // drawable.
            if (item.select) setStroke(helper.itemView.resources.getDimensionPixelSize(R.dimen.qb_px_3), 0xFF1E88E5.toInt())
        }
    }
}
