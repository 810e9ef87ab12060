/*
 * Supplies the data for the subscription page of the start guide: a list of intro entries, a page
 * tag, the current SKU and a policy text. Whether the SKU is enabled is read once, lazily, and
 * then decides both the first list entry and the page tag, so the two stay consistent for the life
 * of this view model. The SKU and the policy text are recomputed on every read.
 */
package com.valvatec.page.start.vip_guide

import android.content.Context
import com.valvatec.R
import com.valvatec.common.ui.TaskVM
import core.IntroItem
import core.Subscription

class GuideSubscribeVM(context: Context) : TaskVM(context) {

    /**
     * Evaluated only on first access, through sku, so later changes to the SKU are not reflected
     * here.
     */
    val isSubscribeEnable by lazy { Subscription.instance.isSkuEnabled(sku) }

    fun genIntroItemList(): List<IntroItem> {
        val itemList = mutableListOf<IntroItem>()
        // The zero-and-empty entry goes first only when subscribing is possible. The reviews below
        // use the four-argument form instead.
        if (isSubscribeEnable) {
            itemList += IntroItem(
                0,
                "",
                "",
                "",
                0
            )
        }

        // IntroAdapter binds portrait, name, date and comment only for entries whose itemType is
        // 1.
        itemList += IntroItem(
            R.drawable.ic_portrait1,
            "Nightowl",
            "2020/5/24",
            "The best calculator vault I've ever used I can't imaging anything better than this I mean like this app almost have everything you can even creat fake account how cool is that? Try this app and you will never regret it Promise :)"
        )
        itemList += IntroItem(
            R.drawable.ic_portrait2,
            "Sam Reader",
            "2020/12/28",
            "I just love this app. It function well. i can hide videos, pictures and all in this app without anyone seeing or noticing it. Anyone that comes to my phone just think it's just a calculator not knowing that it is a place for hiding things."
        )
        itemList += IntroItem(
            R.drawable.ic_portrait3,
            "Happy User",
            "2020/10/31",
            "Its so awesome i can hide video's and picture in this app and it has a vpn connection if i download videos and it make it faster to download thanks to this app"
        )

        return itemList
    }

    val page: String
        get() {
            // Uses the same flag as the list, so the tag matches what the list contains.
            return if (isSubscribeEnable) {
                "install_sub_page"
            } else {
                "sub_guide_3_page"
            }
        }

    val sku: String
        get() {
            return Subscription.instance.sku()
        }

    val subscriptionPolicy: String
        get() {
            // Both links are HTML anchors around localized labels, passed as the two format
            // arguments of subscription_policy, so the returned string holds raw anchor tags.
            val termsOfUse = "<a href='http://www.calc-vault.example/terms-of-services.html'>" +
                    context.getString(R.string.terms_of_use) +
                    "</a>"

            val privacyPolicy = "<a href='http://www.calc-vault.example/privacy.html'>" +
                    context.getString(R.string.privacy_policy) +
                    "</a>"

            return context.getString(
                R.string.subscription_policy,
                termsOfUse,
                privacyPolicy
            )
        }
}
