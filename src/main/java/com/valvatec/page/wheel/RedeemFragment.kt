/*
 * Shows a credits shop with two redeemable offers, filling balances, button states and
 * descriptions from the view model. Both redeem buttons go through showRedeemDialog, which checks
 * the network, then the balance, before opening a RedeemProcessDialog in an error, not-enough or
 * confirm style. A confirmed redemption refreshes the screen by calling setupCredits again when
 * its dialog is dismissed. Impressions and the page close are logged to Analytics. A caller
 * passing "remove_ad" through createArguments gets the premium dialog opened on its own.
 */
package com.valvatec.page.wheel

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.valvatec.R
import com.valvatec.common.ui.BaseFragment
import shared.NetworkUtils
import core.Analytics
import com.valvatec.common.onSingleClick
import kotlinx.coroutines.delay

class RedeemFragment : BaseFragment<RedeemVM>() {

    /**
     * Falls back to an empty string when there are no arguments or no "from" key; only the value
     * "remove_ad" changes behaviour.
     */
    private val from by lazy {
        arguments?.getString("from") ?: ""
    }

    override fun getNavigateId(): Int {
        return com.pelvobex.cal.privacy.R.id.redeemFragment
    }

    override fun layoutId(): Int {
        return com.pelvobex.cal.privacy.R.layout.fragment_redeem
    }

    override fun pageName(): String {
        return "redeem_page"
    }

    /**
     * The close button also routes here, so both the back key and the close button log the close
     * statistics.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        logCloseStatistic()
    }

    /**
     * Logs one close event for each offer that has remaining days, and a plain close event only
     * when neither does. For example, with both values null one plain event is sent; with both
     * set, two events are sent and no plain one.
     */
    private fun logCloseStatistic() {
        var hasLog = false
        vm().accountRemain?.let {
            Analytics.logEvent("close", "credits_shop_page", "fake_account", reservedValue = it)
            hasLog = true
        }

        vm().premiumRemain?.let {
            Analytics.logEvent(
                "close",
                "credits_shop_page",
                "privary_premium",
                reservedValue = it
            )
            hasLog = true
        }

        if (hasLog.not()){
            Analytics.logEvent("close", "credits_shop_page")
        }
    }

    /**
     * Reads every value from the view model on each call, which is why it is re-run after a redeem
     * dialog is dismissed.
     */
    private fun setupCredits() {
        requireView().findViewById<TextView>(R.id.credits_value).text =
            vm().currentCredits.toString()
        requireView().findViewById<TextView>(R.id.btn_redeem_fake_account).isEnabled =
            vm().accountEnable
        requireView().findViewById<TextView>(R.id.btn_redeem_premium).isEnabled =
            vm().premiumEnable
        // With no remaining days, the cost is shown instead.
        vm().accountRemain?.let {
            requireView().findViewById<TextView>(R.id.account_describe).text =
                getString(com.pelvobex.cal.privacy.R.string.remain_day, it)
        } ?: run {
            requireView().findViewById<TextView>(R.id.account_describe).text =
                getString(com.pelvobex.cal.privacy.R.string.credits_cost, RedeemVM.AWARD_FAKE_ACCOUNT)
        }

        vm().premiumRemain?.let {
            requireView().findViewById<TextView>(R.id.premium_describe).text =
                getString(com.pelvobex.cal.privacy.R.string.remain_day, it)
        } ?: run {
            requireView().findViewById<TextView>(R.id.premium_describe).text =
                getString(com.pelvobex.cal.privacy.R.string.credits_cost, RedeemVM.AWARD_MONTHLY_VIP)
        }
    }

    /**
     * The credits argument is the offer's cost, compared against the current balance. For example,
     * a balance of 50 against a cost of 100 opens the not-enough style.
     */
    private fun showRedeemDialog(credits: Int) {
        // Network is checked before balance, so an offline user gets STYLE_ERROR even with enough
        // credits.
        if (!NetworkUtils.isNetworkAvailable(context)){
            RedeemProcessDialog().setDialogStyle(RedeemProcessDialog.STYLE_ERROR).show(childFragmentManager)
            Analytics.logEvent("imp", "net_error_dialog", "credits_shop_page")
        } else if (vm().currentCredits < credits) {
            RedeemProcessDialog().setDialogStyle(RedeemProcessDialog.STYLE_NO_ENOUGH)
                .setDismissCallback { routeGetCredits ->
                    if (routeGetCredits) {
                        navigate(com.pelvobex.cal.privacy.R.id.action_redeemFragment_to_luckyWheelFragment)
                    }
                }.show(childFragmentManager)
        } else {
            // Refreshing on dismiss shows the balance and remaining days after the redemption.
            RedeemProcessDialog().setCredits(credits).setDismissCallback {
                setupCredits()
            }.show(childFragmentManager)
            // Any cost other than AWARD_FAKE_ACCOUNT is logged as the premium offer.
            val key = if (credits == RedeemVM.AWARD_FAKE_ACCOUNT){
                "fake_account"
            } else {
                "privary_premium"
            }

            Analytics.logEvent("imp", "redeem_confirm_dialog", key)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCredits()
        requireView().findViewById<AppCompatImageView>(R.id.btn_close).onSingleClick {
            onBackPressed()
        }

        requireView().findViewById<TextView>(R.id.btn_redeem_fake_account).onSingleClick {
            showRedeemDialog(RedeemVM.AWARD_FAKE_ACCOUNT)
        }

        requireView().findViewById<TextView>(R.id.btn_redeem_premium).onSingleClick {
            showRedeemDialog(RedeemVM.AWARD_MONTHLY_VIP)
        }



        // The expired dialog opens once per view creation, regardless of which offer the user
        // later picks.
        if (vm().isExpire) {
            RedeemProcessDialog().setDialogStyle(RedeemProcessDialog.STYLE_EXPIRED)
                .show(childFragmentManager)
            Analytics.logEvent("imp", "permission_denied_dialog")
        }
        Analytics.logEvent("imp", "credits_shop_page")

        if (from == "remove_ad"){
            // Waits until resumed, then 400 ms, before opening the premium dialog.
            lifecycleScope.launchWhenResumed {
                delay(400)
                showRedeemDialog(RedeemVM.AWARD_MONTHLY_VIP)
            }
        }
    }

    companion object{
        /**
         * Builds the bundle that the lazy from property reads back under the same "from" key.
         */
        fun createArguments(from: String): Bundle{
            return Bundle().apply {
                putString("from", from)
            }
        }
    }

}
