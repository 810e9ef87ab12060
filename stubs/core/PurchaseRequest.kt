package core

import androidx.fragment.app.Fragment

/**
 * Stand-in for the billing library's purchase flow (the store's purchase sheet), which isn't here:
 * the purchase goes to the [Subscription] stand-in, which ends it unpaid unless a test approved it.
 * Each form calls back when the flow has ended.
 */
class PurchaseRequest {
    @Suppress("UNUSED_PARAMETER")
    fun requestPurchase(fragment: Fragment, sku: String, from: String, style: String, callback: (Boolean) -> Unit) =
        callback(Subscription.purchase(sku))

    fun show(fragment: Fragment, sku: String, from: String, onDone: () -> Unit) =
        requestPurchase(fragment, sku, from, "default") { onDone() }

    fun showVipDialog(fragment: Fragment, sku: String, from: String, onDone: () -> Unit) =
        requestPurchase(fragment, sku, from, "vip_dialog") { onDone() }
}
