/*
 * Shows the success screen, with the introduction block only when showIntroduce(true) was called
 * before showing. The done button closes it, and onDismiss then runs the callback passed to show
 * once.
 */
package com.valvatec.page.subscribe

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.valvatec.R
import com.valvatec.common.dialog.BaseDialog
import com.valvatec.common.onSingleClick

/** Tells the user that they are VIP, with what VIP brings when [showIntroduce] asks for it. */
open class SubscribeSuccessDialog : BaseDialog() {
    private var callback: (() -> Unit)? = null

    /**
     * The flag is stored in the fragment arguments, so this must be called before show. It
     * replaces any arguments set earlier.
     */
    fun showIntroduce(show: Boolean) = apply { arguments = bundleOf("introduce" to show) }

    /** [callback] runs once the dialog has closed. */
    fun show(manager: FragmentManager, callback: (() -> Unit)? = null) {
        this.callback = callback
        // The tag is the runtime class name, so a subclass such as RedeemVipSuccessDialog is shown
        // under its own tag.
        show(manager, javaClass.simpleName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_subscribe_success, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments or a false flag hide the block.
        view.findViewById<View>(R.id.tv_introduce).visibility =
            if (arguments?.getBoolean("introduce") == true) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.btn_done).onSingleClick { dismissAllowingStateLoss() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback?.invoke()
        // Cleared after one run, so the callback cannot fire twice.
        callback = null
    }
}
