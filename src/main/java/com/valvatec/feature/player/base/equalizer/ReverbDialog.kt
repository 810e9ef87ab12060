package com.valvatec.feature.player.base.equalizer

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import com.valvatec.feature.player.base.R

/** The reverb choices, dropped down under the anchor; a pick is reported by its position and closes it. */
class ReverbDialog(context: Context, anchor: LinearLayout, items: Array<String>, fullScreen: Boolean) {
    private val popup = ListPopupWindow(context).apply {
        anchorView = anchor
        setAdapter(ArrayAdapter(context, R.layout.item_reverb, items))
        // Over a full-screen player the list takes no focus, so the system bars stay hidden.
        isModal = !fullScreen
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        popup.setOnItemClickListener { _, _, position, _ ->
            listener(position)
            popup.dismiss()
        }
    }

    fun show() = popup.show()

    fun hide() = popup.dismiss()
}
