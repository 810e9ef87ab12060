/*
 * The dialog shows the default SKU's formatted price, and both buttons end in a dismissal: "leave"
 * closes at once, while "try" closes once PurchaseRequest calls back. onDismiss then runs the
 * callback handed to show.
 */
package com.valvatec.page.start.vip_guide

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.valvatec.R
import com.valvatec.common.dialog.BaseDialog
import com.valvatec.common.onSingleClick
import core.PurchaseRequest
import core.Subscription

/**
 * Offers the free trial once more before a non-subscriber leaves the guide. Either way it closes,
 * and then the guide goes on through the callback given to [show].
 */
class PersuadeDialog : BaseDialog() {
    private var onClose: (() -> Unit)? = null

    /**
     * The guide is only told of the close when this overload is used. The plain show leaves
     * onClose null.
     */
    fun show(manager: FragmentManager, onClose: () -> Unit) {
        this.onClose = onClose
        show(manager, "PersuadeDialog")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_persuade, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sku = Subscription.defaultSku()
        view.findViewById<TextView>(R.id.tv_content).text =
            getString(R.string.persuade_content, Subscription.formatPrice(sku))
        view.findViewById<TextView>(R.id.btn_try).onSingleClick {
            // The SKU offered is the same one whose price is in the text. The dialog closes
            // whenever PurchaseRequest calls back.
            PurchaseRequest().show(this, sku, "persuade_dialog") { dismissAllowingStateLoss() }
        }
        view.findViewById<TextView>(R.id.btn_leave).onSingleClick { dismissAllowingStateLoss() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onClose?.invoke()
        // Cleared after it runs, so a second dismissal does not call it again.
        onClose = null
    }
}
