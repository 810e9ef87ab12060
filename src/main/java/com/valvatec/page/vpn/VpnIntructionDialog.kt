/*
 * Instruction dialog that the user cannot dismiss with back or an outside tap, so it closes only
 * through its buttons. By default only the OK button is shown. Calling showCloseBtn before show
 * changes the OK label to keep-open. It also reveals a close button that dismisses the dialog and
 * then runs the stored callback once.
 */
package com.valvatec.page.vpn

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.FragmentManager
import com.valvatec.R
import com.valvatec.common.dialog.BaseDialog
import com.valvatec.common.onClick

class VpnIntructionDialog : BaseDialog() {

    private var showCloseBtn: Boolean = false
    private var closeBtnClickCallback: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AppCompatDialog(requireContext(), R.style.TransparentDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.setWindowAnimations(R.style.animate_dialog)
        return LayoutInflater.from(context)
            .inflate(R.layout.dialog_vpn_intruction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCancelable(false)
        val root = requireView()
        root.findViewById<TextView>(R.id.okBtn).setOnClickListener {
            dismiss()
        }
        // This flag is read once when the view is built, so calling showCloseBtn after the dialog
        // is on screen does not change its buttons.
        if (showCloseBtn) {
            root.findViewById<TextView>(R.id.okBtn).setText(R.string.keep_open)
            root.findViewById<TextView>(R.id.btn_close).visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.btn_close).onClick {
                dismissAllowingStateLoss()
                closeBtnClickCallback?.invoke()
                // Cleared after the first run so repeat taps before the dialog goes away cannot
                // call it again.
                closeBtnClickCallback = null
            }
        }
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, "VpnIntructionDialog")
    }

    fun showCloseBtn(callback: () -> Unit): VpnIntructionDialog {
        this.showCloseBtn = true
        this.closeBtnClickCallback = callback
        return this
    }
}
