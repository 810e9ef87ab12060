/*
 * Shows each style's name in a TextView whose selected state is copied from the item, so the row's
 * look follows isSelected.
 */
package com.valvatec.feature.player.base.equalizer

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valvatec.feature.player.base.R

/** The equalizer styles (custom first, then the device's presets), the chosen one marked. */
class EqualizerStyleAdapter : BaseQuickAdapter<EqualizerStyleAdapter.StyleItem, BaseViewHolder>(R.layout.item_equalizer_style) {
    /**
     * After changing isSelected, the caller must notify the adapter for the row to redraw.
     */
    class StyleItem(val name: String, var isSelected: Boolean = false)

    override fun convert(helper: BaseViewHolder, item: StyleItem) {
        helper.getView<TextView>(R.id.tvStyle).apply {
            text = item.name
            isSelected = item.isSelected
        }
    }
}
