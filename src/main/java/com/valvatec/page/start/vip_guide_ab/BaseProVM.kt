/*
 * Shared view model for the pro guide pages that publishes a fixed list of icon and title pairs
 * under EVENT_FEATURE_DATA for the fragment's feature list to render. Subclasses call
 * initFeatureData once they know which variant of the list applies.
 */
package com.valvatec.page.start.vip_guide_ab

import android.content.Context
import com.valvatec.R
import com.valvatec.common.ui.TaskVM
import support.FeatureItem
import support.RegionHelper

open class BaseProVM(context: Context) : TaskVM(context) {

    companion object {

        const val EVENT_FEATURE_DATA = "event_feature_data"
    }

    /**
     * hasSkuInfo picks between two lists: true gives six items and false gives eight, and the
     * order inside each listOf is the on-screen order.
     */
    fun initFeatureData(hasSkuInfo: Boolean) {
        if (hasSkuInfo) {
            // Only the six-item list varies by region: a country code of exactly "US" selects
            // us_sqfe_vpn for the VPN row, and any other code selects vpn_title.
            setBindingValue(
                EVENT_FEATURE_DATA, listOf(
                    FeatureItem(R.drawable.ic_pro_ad, R.string.no_ad_title),
                    FeatureItem(
                        R.drawable.ic_pro_vpn,
                        if ("US" == RegionHelper.instance.countryCode()) R.string.us_sqfe_vpn else R.string.vpn_title
                    ),
                    FeatureItem(R.drawable.ic_pro_cloud, R.string.cloud_title),
                    FeatureItem(R.drawable.ic_pro_account, R.string.account_title),
                    FeatureItem(R.drawable.ic_pro_clone, R.string.clone_title),
                    FeatureItem(R.drawable.ic_pro_wallpaper, R.string.wallpaper_title)
                )
            )
        } else {
            setBindingValue(
                EVENT_FEATURE_DATA, listOf(
                    FeatureItem(R.drawable.ic_pro_file, R.string.feature_file),
                    FeatureItem(R.drawable.ic_pro_vpn, R.string.feature_vpn),
                    FeatureItem(R.drawable.ic_pro_clone, R.string.feature_clone),
                    FeatureItem(R.drawable.ic_pro_applock, R.string.feature_applock),
                    FeatureItem(R.drawable.ic_pro_break, R.string.feature_break_in),
                    FeatureItem(R.drawable.ic_pro_fake_account, R.string.feature_account),
                    FeatureItem(R.drawable.ic_pro_fake_cloud, R.string.feature_cloud),
                    FeatureItem(R.drawable.ic_pro_wallpaper, R.string.feature_wallpaper),
                )
            )
        }
    }
}
