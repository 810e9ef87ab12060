/*
 * Tests CloneProFragment, the pro purchase page. It checks the three price rows, row selection and
 * the SKU the view model reports for it, continue for unpaid and approved purchases, and the
 * overflow menu shown when the page is opened from the home page. Rows are read through
 * findViewHolderForAdapterPosition, so only rows already laid out can be inspected. Menu items are
 * found in the latest popup window Robolectric records for the application, after a tap on the
 * more button.
 */
package com.valvatec.page.start.vip_guide_ab

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import base.event.bus.EventBus
import com.valvatec.R
import com.valvatec.page.start.GuideScreens
import com.valvatec.page.subscribe.RedeemVipDialog
import core.Subscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CloneProFragmentTest {
    private val app = GuideScreens()

    /**
     * Throws through !! when the position has no bound view holder.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Name and price of one row, as plain strings, in that order.
     */
    private fun RecyclerView.texts(position: Int) =
        listOf(R.id.tv_sku_name, R.id.tv_sku_price).map { row(position).findViewById<TextView>(it).text.toString() }

    @Test
    fun threePricesYearlyPickedAndContinueBuysThePickedOne() {
        val page = app.open<CloneProFragment>(R.id.cloneProFragment)
        val skus = page.requireView().findViewById<RecyclerView>(R.id.rv_sku)
        assertEquals(listOf("Lifetime", "$79.99"), skus.texts(0))
        assertEquals(listOf("Yearly", "$34.99"), skus.texts(1))
        assertEquals(listOf("Monthly", "$6.99"), skus.texts(2))
        // Yearly, the middle row, starts selected and shows the discount badge; Lifetime shows
        // none.
        assertTrue(skus.row(1).isSelected)
        assertTrue(skus.row(1).findViewById<View>(R.id.tv_discount).isVisible)
        assertFalse(skus.row(0).findViewById<View>(R.id.tv_discount).isVisible)

        app.tap(skus.row(2))
        // Selection is single: picking Monthly clears Yearly.
        assertEquals(listOf(false, false, true), (0..2).map { skus.row(it).isSelected })
        // The SKU id the view model reports follows the tapped row.
        assertEquals("hidex_month_b_freetrail_6.99", page.vm().currentSku())

        // Unpaid: the page stays; bought: it closes.
        app.tap(page.requireView().findViewById(R.id.layout_continue))
        assertEquals("cloneProFragment", app.destination())
        Subscription.approveNextPurchaseForTest()
        app.tap(page.requireView().findViewById(R.id.layout_continue))
        assertTrue(Subscription.isSubscribed())
        assertEquals("cloudActiveFragment", app.destination())
    }

    @Test
    fun theHomePageMenuRedeemsNoCodeRestoresNothingAndOpensThePoliciesInTheBrowser() {
        // The from argument homepage_sub_page hides the close button; the more menu is then the
        // way to act.
        val page = app.open<CloneProFragment>(R.id.cloneProFragment, bundleOf("from" to "homepage_sub_page"))
        val view = page.requireView()
        assertFalse(view.findViewById<View>(R.id.btn_close).isVisible)
        // Each item is picked from a freshly opened popup, read as the latest one the shadow
        // recorded.
        fun menu(item: Int) {
            app.tap(view.findViewById(R.id.btn_more))
            app.tap(shadowOf(app.activity.application).latestPopupWindow.contentView.findViewById(item))
        }

        menu(R.id.item_redeem_code)
        val redeem = page.childFragmentManager.findFragmentByTag("RedeemVipDialog") as RedeemVipDialog
        redeem.requireView().findViewById<EditText>(R.id.et_code).setText("VIP-2024")
        app.tap(redeem.requireView().findViewById(R.id.btn_redeem))
        // An unknown code shows an error, keeps the dialog attached and grants nothing.
        assertTrue(redeem.requireView().findViewById<View>(R.id.tv_error).isVisible)
        assertTrue(redeem.isAdded)
        assertFalse(Subscription.isSubscribed())
        app.tap(redeem.requireView().findViewById(R.id.btn_cancel))

        menu(R.id.item_restore)
        // Restore shows the success toast even though nothing was bought, and the page stays.
        assertEquals(app.activity.getString(R.string.restore_suc_toast), ShadowToast.getTextOfLatestToast())
        assertEquals("cloneProFragment", app.destination())

        menu(R.id.item_privacy_policy)
        assertEquals("browserFragment", app.destination())
        // The privacy item opens the in-app browser, passing the address as the url argument.
        assertEquals("http://www.app-legal.example/privacy.html", app.nav.currentBackStackEntry!!.arguments!!.getString("url"))
        app.nav.popBackStack()
        app.idle()
        // Back on the page, the terms link sits on the page itself; current() is the fragment now
        // shown.
        app.tap(app.current().requireView().findViewById(R.id.terms_tv))
        assertEquals("http://www.app-legal.example/terms-of-services.html", app.nav.currentBackStackEntry!!.arguments!!.getString("url"))
        // Back from the browser once more, a finished subscription closes the page once.
        app.nav.popBackStack()
        app.idle()
        // The event name is posted straight onto the bus, as a finished purchase would post it.
        EventBus.post("event_on_subscribe_suc_done")
        app.idle()
        assertEquals("cloudActiveFragment", app.destination())
        // The activity is not finishing, so the page closed by navigating, not by ending the
        // activity.
        assertFalse(app.activity.isFinishing)
    }
}
