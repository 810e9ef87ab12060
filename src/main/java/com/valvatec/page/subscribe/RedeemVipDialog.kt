/*
 * The code from the text field is trimmed and passed to Subscription.redeem. A true result closes
 * the dialog and runs the success callback. A false result reveals the error text and leaves the
 * dialog open for another try.
 */
package com.valvatec.page.subscribe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.valvatec.R
import com.valvatec.common.dialog.BaseDialog
import com.valvatec.common.onSingleClick
import core.Subscription

/** Redeems a VIP code with the store; a refused code is told in the dialog, which stays open. */
class RedeemVipDialog : BaseDialog() {
    private var onSuccess: (() -> Unit)? = null

    fun show(manager: FragmentManager, onSuccess: () -> Unit) {
        this.onSuccess = onSuccess
        show(manager, "RedeemVipDialog")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_redeem_vip, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_cancel).onSingleClick { dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.btn_redeem).onSingleClick {
            // Surrounding spaces are trimmed, so " ABC " is redeemed as "ABC". An empty field is
            // still sent.
            if (Subscription.redeem(view.findViewById<EditText>(R.id.et_code).text.toString().trim())) {
                dismissAllowingStateLoss()
                // The callback runs after dismissal has been requested, so it can open a follow-up
                // dialog.
                onSuccess?.invoke()
            } else {
                // The error is never hidden again on later tries.
                view.findViewById<TextView>(R.id.tv_error).visibility = View.VISIBLE
            }
        }
    }
}
