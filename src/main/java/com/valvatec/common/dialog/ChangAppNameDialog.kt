/*
 * Shows the dialog_change_app_name layout. Its confirm button closes the dialog and then runs the
 * callback given to setPositiveClick, which returns the dialog for chaining.
 */
package com.valvatec.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valvatec.R
import com.valvatec.common.setClickListener

class ChangAppNameDialog : BaseDialog() {
    private var positiveCallback: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(requireContext()).inflate(R.layout.dialog_change_app_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The dialog is dismissed before the callback runs. If no callback was set, confirm only
        // closes the dialog.
        requireView().findViewById<TextView>(R.id.dialog_confirm).setClickListener {
            dismissAllowingStateLoss()
            positiveCallback?.invoke()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    fun setPositiveClick(cb: () -> Unit): ChangAppNameDialog {
        positiveCallback = cb
        return this
    }
}
