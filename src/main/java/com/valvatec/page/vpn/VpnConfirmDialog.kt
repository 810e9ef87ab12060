/*
 * Confirmation dialog with a cancel button and a confirm button, configured through chained
 * setters before it is shown. onViewCreated hides the title view when no title was set. Only the
 * confirm button runs the stored callback, and both buttons close the dialog.
 */
package com.valvatec.page.vpn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valvatec.R
import com.valvatec.common.dialog.BaseDialog
import com.valvatec.common.onClick

class VpnConfirmDialog : BaseDialog() {

    private var callback: (() -> Unit)? = null
    private var textTitle: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Clears the window background so only the layout's own shapes are drawn.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return LayoutInflater.from(context)
            .inflate(R.layout.dialog_vpn_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (textTitle != null) {
            requireView().findViewById<TextView>(R.id.dialog_title_done).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dialog_title_done).text = textTitle
        } else {
            requireView().findViewById<TextView>(R.id.dialog_title_done).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.dialog_left_button).onClick {
            dismissAllowingStateLoss()
        }
        // The callback runs before the dismiss. With no callback set, this button acts like the
        // left one.
        requireView().findViewById<TextView>(R.id.dialog_button).onClick {
            callback?.invoke()
            dismissAllowingStateLoss()
        }
    }

    fun setDoneClick(cb: () -> Unit): VpnConfirmDialog {
        this.callback = cb
        return this
    }

    fun setTitle(text: String?): VpnConfirmDialog {
        this.textTitle = text
        return this
    }

}
