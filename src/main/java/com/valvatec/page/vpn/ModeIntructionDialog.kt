/*
 * Shows a one-button info dialog whose title and description strings are chosen by the caller.
 * setResource must be called before show, because onViewCreated reads the two resource ids into
 * the title and desc views. With no call, the AI safe mode strings are shown. The OK button only
 * dismisses.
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

class ModeIntructionDialog : BaseDialog() {

    private var titleRes: Int = R.string.ai_safe_mode

    private var desRes: Int = R.string.ai_safe_mode_des

    /**
     * Uses the transparent theme so the inflated layout supplies the visible background.
     */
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
            .inflate(R.layout.dialog_vpn_mode_intruction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val root = requireView()
        root.findViewById<TextView>(R.id.title).setText(titleRes)
        root.findViewById<TextView>(R.id.desc).setText(desRes)
        root.findViewById<TextView>(R.id.okBtn).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Returns this so it can be chained into show, e.g. setResource(a, b).show(fm).
     */
    fun setResource(
        titleRes: Int,
        desRes: Int,
    ): ModeIntructionDialog {
        this.titleRes = titleRes
        this.desRes = desRes
        return this
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, "ModeIntructionDialog")
    }

}
