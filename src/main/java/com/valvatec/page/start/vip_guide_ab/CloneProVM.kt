/*
 * View model for the clone pro page that publishes the feature list and three subscription options
 * and tracks which option is selected. Each selection change republishes the whole option list and
 * the chosen price. currentSku stays null until initData runs.
 */
package com.valvatec.page.start.vip_guide_ab

import android.content.Context
import com.valvatec.R
import core.SkuItem
import core.Subscription

class CloneProVM(context: Context) : BaseProVM(context) {

    companion object {

        const val EVENT_SKU_DATA = "event_sku_data"
        const val EVENT_SKU_PRICE = "event_sku_price"
    }

    private var curSku: SkuItem? = null
    /**
     * Built on first access, after the constructor has already assigned yearSku. Prices are looked
     * up from Subscription once, at that moment.
     */
    private val skuList: List<SkuItem> by lazy {
        val sub = Subscription.instance
        listOf(
            SkuItem(
                "hidex_lifetime_c_notrail_79.99",
                R.string.lifetime,
                sub.priceOf("hidex_lifetime_c_notrail_79.99"),
                0,
                false
            ),
            SkuItem(
                yearSku,
                R.string.yearly,
                sub.priceOf(yearSku),
                1,
                true
            ),
            SkuItem(
                "hidex_month_b_freetrail_6.99",
                R.string.monthly,
                sub.priceOf("hidex_month_b_freetrail_6.99"),
                0,
                false
            ),
        )
    }
    val yearSku = "hidex_year_b_7d_freetrail_34.99"

    fun currentSku(): String? = curSku?.skuId()

    private fun initSkuData() {
        // Index 1 is the yearly item, so it starts selected.
        refreshSku(skuList[1])
    }

    fun initData() {
        initFeatureData(true)
        initSkuData()
    }

    /**
     * Clears the old item's flag before setting the new one, so reselecting the same item leaves
     * it selected.
     */
    fun refreshSku(sku: SkuItem) {
        curSku?.setSelected(false)
        curSku = sku
        curSku?.setSelected(true)
        setBindingValue(
            EVENT_SKU_DATA,
            skuList
        )
        setBindingValue(EVENT_SKU_PRICE, sku.price())
    }
}
