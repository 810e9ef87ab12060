package core

import androidx.fragment.app.Fragment
import com.valvatec.page.subscribe.SubscribeSuccessDialog

/** The VIP offer that a screen opens: the purchase of the default subscription, then the welcome. */
object VipDialogs {
    fun showVip(fragment: Fragment, from: String) = showSubscribe(fragment, "vip_dialog", from)

    fun showSubscribe(fragment: Fragment, source: String, from: String) {
        PurchaseRequest().requestPurchase(fragment, Subscription.defaultSku(), from, source) { bought ->
            if (bought) SubscribeSuccessDialog().showIntroduce(true).show(fragment.childFragmentManager)
        }
    }
}
