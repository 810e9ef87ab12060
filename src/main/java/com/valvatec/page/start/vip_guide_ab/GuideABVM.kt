/*
 * Start view model that exposes the default subscription SKU and its price. Both values are
 * re-read from Subscription on every access.
 */
package com.valvatec.page.start.vip_guide_ab

import android.content.Context
import com.valvatec.page.start.StartVM
import core.Subscription

class GuideABVM(context: Context) : StartVM(context) {

    val sku: String
        get() = Subscription.instance.defaultSku()

    val price: String
        get() = Subscription.instance.priceOf(sku)

    /**
     * Unlike sku, this is computed once and then cached, and lastPageName depends on it.
     */
    val isSubscribeEnable: Boolean by lazy {
        Subscription.instance.isAvailable(sku)
    }

    val lastPageName: String
        get() = if (isSubscribeEnable) "install_sub_page" else "sub_guide_3_page"
}
