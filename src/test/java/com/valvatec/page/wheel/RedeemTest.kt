/*
 * Drives the redeem screen under Robolectric as a user reaches it from the lucky wheel, and calls
 * RedeemVM directly to check its date arithmetic. TaskRepository.answer picks what the server
 * check returns. As these tests expect, 0 lets a redeem through, null (silence) and 2 give a
 * network error, and 1 gives a time error that blocks the account. Each screen test builds a
 * WheelKit, taps views and reads texts and dialogs by id, waiting on the main looper for the
 * server's answer. Credits and expiry times live in CreditsManager and AppSettings, which the
 * tests set and read directly.
 */
package com.valvatec.page.wheel

import android.view.View
import base.event.bus.EventBus
import com.valvatec.R
import com.valvatec.page.wheel.WheelKit.Companion.waitUntil
import core.AppSettings
import core.VipState
import e.l.l.TaskRepository
import kotlinx.coroutines.runBlocking
import lib.shared.store.CreditsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RedeemTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 86_400_000L
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Clears the server answers, config and ad state that static fakes keep between tests, so an
     * answer(0) from one test cannot let another test's redeem through.
     */
    @Before
    fun setUp() = WheelKit.reset()

    /** The redeem page, reached from the wheel's credits with [credits] to spend. */
    private fun redeemPage(credits: Int): WheelKit {
        // Credits go in before the activity starts, and when a test calls this twice they add up:
        // 1000 then 5000 shows 6000.
        CreditsManager.addCredits(credits)
        AppSettings.saveCheckInTime(app)
        val kit = WheelKit()
        kit.open(R.id.luckyWheelFragment)
        // Tapping the credits area on the wheel is the route to the redeem screen; the next line
        // fails the test if it leads anywhere else.
        kit.click(kit.page.requireView(), R.id.layout_credits)
        assertEquals(R.id.redeemFragment, kit.nav.currentDestination!!.id)
        return kit
    }

    private fun WheelKit.string(id: Int, vararg args: Any) = activity.getString(id, *args)

    /** Taps [offer] and confirms; returns the dialog once the server check is answered. */
    private fun WheelKit.redeem(offer: Int, title: Int): View {
        click(page.requireView(), offer)
        val dialog = dialog("RedeemProcessDialog")!!.requireView()
        click(dialog, R.id.action_right)
        // The dialog title changes only once the background server check answers, so the wait
        // polls it rather than reading it once.
        waitUntil { text(dialog, R.id.icon_layout_title) == string(title) }
        return dialog
    }

    @Test
    fun redeemingSpendsCreditsOnThirtyDaysAndPostsTheVipChange() {
        val kit = redeemPage(6000)
        val root = kit.page.requireView()
        assertEquals("6000", kit.text(root, R.id.credits_value))
        assertEquals(kit.string(R.string.credits_cost, 2000), kit.text(root, R.id.account_describe))
        var vipChanges = 0
        // observeForever needs no lifecycle owner, so every post on the channel is counted;
        // exactly one is expected.
        EventBus.channel("event_vip_status_change").observeForever { vipChanges++ }

        TaskRepository.answer(0)
        kit.click(root, R.id.btn_redeem_fake_account)
        // The first tap only opens the confirm dialog, whose text names the 2000-credit price
        // before anything is spent.
        val confirm = kit.dialog("RedeemProcessDialog")!!.requireView()
        assertEquals(kit.string(R.string.redeem_confirm_content, 2000), kit.text(confirm, R.id.no_icon_content))
        val done = kit.redeem(R.id.btn_redeem_fake_account, R.string.redeem_success)
        assertEquals(1, vipChanges)
        assertFalse(VipState.isExpired())
        kit.click(done, R.id.action_done)
        // 6000 − 2000 = 4000 credits remain, the account line now shows 30 days left, and the
        // premium offer still shows its cost of 5000.
        assertEquals("4000", kit.text(root, R.id.credits_value))
        assertEquals(kit.string(R.string.remain_day, 30), kit.text(root, R.id.account_describe))
        assertEquals(kit.string(R.string.credits_cost, 5000), kit.text(root, R.id.premium_describe))
    }

    @Test
    fun tooFewCreditsLeadToTheWheelAndRefusedChecksRedeemNothing() {
        var kit = redeemPage(1000)
        // 1000 credits are short of premium's 5000, so the dialog reports failure instead of
        // asking to confirm.
        kit.click(kit.page.requireView(), R.id.btn_redeem_premium)
        val short = kit.dialog("RedeemProcessDialog")!!.requireView()
        assertEquals(kit.string(R.string.redeem_failed), kit.text(short, R.id.no_icon_title))
        kit.click(short, R.id.action_left) // "get credits"
        assertEquals(R.id.luckyWheelFragment, kit.nav.currentDestination!!.id)

        // A second redeemPage builds a fresh activity and adds 5000 to the 1000 still held, so
        // 6000 is on hand; it stays 6000 below because no check succeeds.
        kit = redeemPage(5000)
        kit.redeem(R.id.btn_redeem_premium, R.string.network_error) // the server is silent
        TaskRepository.answer(2)
        kit.redeem(R.id.btn_redeem_premium, R.string.network_error)
        TaskRepository.answer(1)
        // Only the time error expires premium and disables both offers.
        val blocked = kit.redeem(R.id.btn_redeem_premium, R.string.time_error)
        kit.click(blocked, R.id.action_done)
        val root = kit.page.requireView()
        assertEquals("6000", kit.text(root, R.id.credits_value))
        assertTrue(VipState.isPremiumExpired())
        // the account is blocked now: neither offer can be taken
        assertFalse(root.findViewById<View>(R.id.btn_redeem_premium).isEnabled)
        assertFalse(root.findViewById<View>(R.id.btn_redeem_fake_account).isEnabled)

        kit.offline()
        // performClick runs the listener even on a disabled button, so the tap still reaches the
        // offline check and its network-error dialog.
        kit.click(root, R.id.btn_redeem_fake_account)
        assertEquals(kit.string(R.string.network_error),
            kit.text(kit.dialog("RedeemProcessDialog")!!.requireView(), R.id.icon_layout_title))
    }

    @Test
    fun awardsExtendFromTheLaterOfExpiryAndNowThreeTimesAMonth() = runBlocking {
        val vm = RedeemVM(app)
        // Read before redeemAward, so the expiry it computes from its own, slightly later clock is
        // checked against a window.
        val now = System.currentTimeMillis()
        CreditsManager.addCredits(20000)
        AppSettings.setPremiumExpireTime(app, now + 10 * day)
        // Premium still has 10 days, so the 30-day award is added to that expiry, giving now + 40
        // days, and 20000 − 5000 = 15000 credits remain.
        vm.redeemAward(5000)
        assertEquals(now + 40 * day, AppSettings.getPremiumExpireTime(app))
        assertEquals(15000, CreditsManager.getCurrentCredits())
        assertTrue(AppSettings.hasExpireFlag(app))

        AppSettings.setAccountExpireTime(app, now - day) // run out: the award counts from now
        vm.redeemAward(2000)
        // The award counts from now rather than from the old expiry: now + 30 days, give or take
        // the 60 s the call may take.
        assertTrue(AppSettings.getAccountExpireTime(app) - (now + 30 * day) in 0..60_000)
        assertTrue(vm.accountEnable)
        // The third award this month, premium and account counted together, turns both offers off.
        vm.redeemAward(2000)
        assertFalse(vm.accountEnable)
        assertFalse(vm.premiumEnable)

        AppSettings.setLastRedeemTime(app, now - 40 * day) // last month's count blocks nothing
        assertTrue(vm.premiumEnable)
        vm.redeemAward(2000)
        // A last redeem 40 days old starts a new count, so this award makes it 1, not 4.
        assertEquals(1, AppSettings.getRedeemCount(app))
    }

    @Test
    fun theExpiryNoticeShowsOnceAfterTheFlagIsRaised() {
        val now = System.currentTimeMillis()
        AppSettings.setAccountExpireTime(app, now + day)
        AppSettings.setPremiumExpireTime(app, now + day)
        // Both expiries are a day ahead, yet the raised flag alone makes the screen open with the
        // expired notice.
        AppSettings.setExpireFlag(app, true)
        val kit = WheelKit()
        kit.open(R.id.redeemFragment)
        val notice = kit.dialog("RedeemProcessDialog")!!.requireView()
        assertEquals(kit.string(R.string.trial_expired), kit.text(notice, R.id.icon_layout_title))
        kit.click(notice, R.id.action_done)

        // Popping and reopening builds a new fragment; finding no dialog the second time shows
        // that the notice is not repeated.
        kit.nav.popBackStack()
        kit.open(R.id.redeemFragment)
        assertNull(kit.dialog("RedeemProcessDialog"))
    }
}
