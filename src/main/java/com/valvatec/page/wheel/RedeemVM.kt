/*
 * Backs a credit-redemption screen by reading balances and expiry times from AppSettings and
 * CreditsManager, and by turning spent credits into extra account or premium time. The enable
 * flags depend on a monthly counter that redeemAward keeps in AppSettings, and both read it
 * through moreThanMaxRedeemCount. checkRedeem refreshes the server-side blocked status and reports
 * it through EVENT_REDEEM_FINISH. redeemAward then extends an expiry, updates the monthly count
 * and expire flag, and posts a VIP status change.
 */
package com.valvatec.page.wheel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.valvatec.common.ui.BaseVM
import e.l.e.ViewUtils
import app.common.support.logging.core.output.Logger
import core.AppSettings
import lib.shared.store.CreditsManager
import core.VipState
import e.l.l.TaskRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import base.event.bus.EventBus
import java.util.Calendar
import kotlin.math.ceil
import kotlin.math.max

class RedeemVM(context: Context) : BaseVM(context) {

    companion object {
        const val EVENT_REDEEM_FINISH = "event_redeem_finish"

        /**
         * Credit prices that redeemAward matches exactly to choose which expiry to extend.
         */
        const val AWARD_MONTHLY_VIP = 5000
        const val AWARD_FAKE_ACCOUNT = 2000

        /**
         * A fixed 30 days, not a calendar month.
         */
        const val MONTH_IN_MILLIS = 1000L * 60 * 60 * 24 * 30

    }


    val currentCredits: Int
        get() = CreditsManager.getCurrentCredits()

    val accountRemain: Int?
        get() = getRemainDay(AppSettings.getAccountExpireTime(context))

    val premiumRemain: Int?
        get() = getRemainDay(AppSettings.getPremiumExpireTime(context))

    // Reports the expiry only once: the stored flag is cleared when it is consumed.
    val isExpire: Boolean
        get() {
            var expire = false
            if (!VipState.isExpired() && !VipState.isPremiumExpired() && AppSettings.hasExpireFlag(context)) {
                AppSettings.setExpireFlag(context, false)
                expire = true
            }
            return expire
        }

    /**
     * Returns null once expired, else whole days rounded up: 1.5 days left gives ceil(1.5) = 2,
     * and exactly now gives 0.
     */
    private fun getRemainDay(expireTime: Long): Int? {
        val now = System.currentTimeMillis()
        if (expireTime < now) {
            return null
        }

        return ceil(1.0 * (expireTime - now) / (1000 * 60 * 60 * 24)).toInt()
    }

    /**
     * False after three redemptions in the current calendar month or while the account is blocked.
     */
    val accountEnable get() = !(moreThanMaxRedeemCount() || VipState.isAccountBlocked())

    val premiumEnable get() = !(moreThanMaxRedeemCount() || VipState.isPremiumBlocked())

    /**
     * Compares year and month in the default time zone, so the last and first day of adjacent
     * months differ.
     */
    private fun isSameMonth(oldTime: Long, newTime: Long = System.currentTimeMillis()): Boolean {
        val calendar = Calendar.getInstance()

        calendar.timeInMillis = oldTime
        val oldMonth = calendar.get(Calendar.MONTH)
        val oldYear = calendar.get(Calendar.YEAR)

        calendar.timeInMillis = newTime
        return calendar.get(Calendar.YEAR) == oldYear
                && calendar.get(Calendar.MONTH) == oldMonth
    }

    private fun moreThanMaxRedeemCount(): Boolean {
        val redeemCount = AppSettings.getRedeemCount(context)
        val lastRedeemTime = AppSettings.getLastRedeemTime(context)

        Logger.log("RedeemVM", "moreThanMaxRedeemCount: $redeemCount")

        // The count is only trusted if the last redemption fell in the current month, so a new
        // month lifts the cap even before redeemAward resets the count.
        return isSameMonth(lastRedeemTime) && redeemCount >= 3
    }

    fun checkRedeem() = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            val detail = TaskRepository.fetchAccStatus()
            val blocked = detail?.bean?.getBlocked()
            // VipState reads the account's blocked state from the status the server returned.
            blocked?.let { AppSettings.setAccountStatus(context, it) }

            // Fires even when the fetch gave nothing, with a null payload.
            fireEvent(EVENT_REDEEM_FINISH, blocked)
        }

    }

    suspend fun redeemAward(credits: Int) {
        // Credits are spent for any amount, and only the two award prices extend an expiry.
        CreditsManager.spend(credits)

        when (credits) {
            AWARD_FAKE_ACCOUNT -> {
                val originTime = AppSettings.getAccountExpireTime(context)
                // Extends from the later of the old expiry and now, so unused time is kept: 10
                // days left becomes 40.
                val startTime = max(originTime, System.currentTimeMillis())
                val endTime = startTime + MONTH_IN_MILLIS
                AppSettings.setAccountExpireTime(context, endTime)
                Logger.log("RedeemVM", "redeemAccount: ${ViewUtils.formatDate(endTime)}")

            }
            AWARD_MONTHLY_VIP -> {
                val originTime = AppSettings.getPremiumExpireTime(context)
                val startTime = max(originTime, System.currentTimeMillis())
                val endTime = startTime + MONTH_IN_MILLIS
                AppSettings.setPremiumExpireTime(context, endTime)
                Logger.log("RedeemVM", "redeemPremium: ${ViewUtils.formatDate(endTime)}")

            }

        }

        // Read before lastRedeemTime is overwritten below, so the month check still sees the
        // previous redemption.
        var redeemCount = AppSettings.getRedeemCount(context) + 1
        val lastRedeemTime = AppSettings.getLastRedeemTime(context)

        val now = System.currentTimeMillis()
        if (!isSameMonth(lastRedeemTime, now)) {
            redeemCount = 1
        }

        Logger.log("RedeemVM", "redeemAward: $redeemCount")

        AppSettings.setLastRedeemTime(context, now)
        AppSettings.setRedeemCount(context, redeemCount)
        // Consumed once by isExpire.
        AppSettings.setExpireFlag(context, true)

        EventBus.channel("event_vip_status_change").post(Any())
    }

}
