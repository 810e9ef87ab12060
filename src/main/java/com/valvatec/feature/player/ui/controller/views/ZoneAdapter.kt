package com.valvatec.feature.player.ui.controller.views

import android.view.View

/** The items of a ZoneClipView's strip, each getItemWidth() wide. */
abstract class ZoneAdapter {
    abstract fun getLayoutId(viewType: Int): Int
    abstract fun convert(itemView: View, position: Int, viewType: Int)
    abstract fun getItemWidth(): Int
    abstract fun getItemCount(): Int
}
