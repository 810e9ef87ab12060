/*
 * Tests the lucky wheel page and its view models: spins with and without a ready interstitial, the
 * daily spin cap and its reset, the reward video, daily check-in against server time, and invite
 * credits. Each test pushes a remote config string into ConfigCenter and opens the page through
 * wheel, which marks today's check-in pop-up as shown unless popUp is set. Time moves through
 * WheelKit.advance, async results are awaited with waitUntil, and TimeService.answer and
 * InviteRepository.answer supply the server replies. Credits are read as the text of
 * credits_value, so every payout is checked as the user sees it.
 */
package com.valvatec.page.wheel

import android.content.Intent
import android.view.View
import com.valvatec.R
import com.valvatec.page.wheel.WheelKit.Companion.advance
import com.valvatec.page.wheel.WheelKit.Companion.waitUntil
import core.AppSettings
import core.kit.time.TimeService
import lib.app.ads.InterstitialAdManager
import lib.shared.framework.remote.config.ConfigCenter
import lib.shared.invite.InviteRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LuckyWheelTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() = WheelKit.reset()

    /** The wheel, with today's check-in pop-up already shown unless [popUp]. */
    private fun wheel(config: String = "{}", popUp: Boolean = false): WheelKit {
        // Applied before the kit is built, so the page reads this config when it opens.
        ConfigCenter.update(config)
        val kit = WheelKit()
        // Saving today's check-in time keeps the check-in dialog from opening by itself.
        if (!popUp) AppSettings.saveCheckInTime(kit.activity)
        kit.open(R.id.luckyWheelFragment)
        return kit
    }

    /**
     * Eight comma-separated weights, null_ratio choosing no reward when no ad is ready, and
     * rotate_max capping spins per day, as the tests below show.
     */
    private fun turntable(weights: String, nullRatio: Double = 0.5, max: Int = 30) =
        """{"turntable":{"probability":{"probability_value":"$weights","null_ratio":$nullRatio},
           "rotate_info":{"rotate_max":$max,"rotate_duration":2000}}}"""

    private fun WheelKit.string(id: Int, vararg args: Any) = activity.getString(id, *args)

    private fun WheelKit.credits() = text(page.requireView(), R.id.credits_value)

    /** Spins once and returns the reward dialog's view. */
    private fun WheelKit.spin(): View {
        // Go, then 2500 ms so the turn ends; the !! fails the test if no reward dialog appeared.
        click(page.requireView(), R.id.btn_go)
        advance(2500)
        return dialog("RewardInfoDialog")!!.requireView()
    }

    @Test
    fun spinLandsOnTheDrawnSlotWithAReadyAdAndPaysOnDismissUpToTheDailyCap() {
        InterstitialAdManager.makeReady("lucky_spin_interstitial")
        // All weight on the third slot, and a cap of two spins.
        val kit = wheel(turntable("0,0,100,0,0,0,0,0", max = 2))
        val root = kit.page.requireView()
        repeat(2) { spin ->
            kit.click(root, R.id.btn_go)
            kit.click(root, R.id.btn_go) // refused while the wheel turns
            advance(2500)
            // 12 turns less two slots of 45 degrees: the slot paying 20
            assertEquals(1350f, root.findViewById<View>(R.id.img_wheel).rotation)
            val reward = kit.dialog("RewardInfoDialog")!!.requireView()
            assertEquals(kit.string(R.string.credits_add, "20"), kit.text(reward, R.id.tv_gain_count))
            // Credits are not paid when the dialog opens: with spin at 0 then 1 they read 0 then
            // 20 here.
            assertEquals("${20 * spin}", kit.credits())
            kit.click(reward, R.id.btn_got_it)
            // Paid on dismissing: 20 after the first spin, 40 after the second.
            waitUntil { kit.credits() == "${20 * (spin + 1)}" }
        }
        assertEquals(2, AppSettings.getRotateCount(kit.activity))
        kit.click(root, R.id.btn_go)
        // A third go hits the cap and only shows a toast.
        assertEquals(kit.string(R.string.rotate_reach_limit), ShadowToast.getTextOfLatestToast())

        kit.offline()
        // Offline, go shows the network error dialog, and the count checked next stays 2.
        kit.click(root, R.id.btn_go)
        val error = kit.dialog("RedeemProcessDialog")!!.requireView()
        assertEquals(kit.string(R.string.network_error), kit.text(error, R.id.icon_layout_title))
        assertEquals(2, AppSettings.getRotateCount(kit.activity))
    }

    @Test
    fun withoutAReadyAdTheWheelPaysTenOrNothingByTheNullRatio() {
        var kit = wheel(turntable("0,0,100,0,0,0,0,0", nullRatio = 0.0))
        var reward = kit.spin()
        // Without a ready ad the wheel stops at 1395, 45 degrees past the 1350 of the ad case, and
        // pays 10.
        assertEquals(1395f, kit.page.requireView().findViewById<View>(R.id.img_wheel).rotation)
        assertEquals(kit.string(R.string.credits_add, "10"), kit.text(reward, R.id.tv_gain_count))
        kit.click(reward, R.id.btn_got_it)
        waitUntil { kit.credits() == "10" }

        // A new kit with null_ratio 1.0 lands on nothing; credits stay at the 10 earned with the
        // first kit.
        kit = wheel(turntable("0,0,100,0,0,0,0,0", nullRatio = 1.0))
        reward = kit.spin()
        assertEquals(kit.string(R.string.unfortunately), kit.text(reward, R.id.tv_title))
        assertEquals(kit.string(R.string.gain_no_text), kit.text(reward, R.id.tv_content))
        kit.click(reward, R.id.btn_got_it)
        assertEquals("10", kit.credits())
    }

    @Test
    fun aSpinSentToTheBackgroundLandsAndPaysOnReturn() {
        val kit = wheel(turntable("0,0,100,0,0,0,0,0", nullRatio = 0.0))
        advance(600)
        // performClick with no advance, so the pause comes just as the spin begins.
        kit.page.requireView().findViewById<View>(R.id.btn_go).performClick()
        // Sent to the background as the wheel starts to turn.
        kit.controller.pause().stop()
        advance(5000)
        // restart and resume bring the page back; 2500 ms more lets the spin land.
        kit.controller.restart().resume()
        advance(2500)
        assertEquals(1395f, kit.page.requireView().findViewById<View>(R.id.img_wheel).rotation)
        kit.click(kit.dialog("RewardInfoDialog")!!.requireView(), R.id.btn_got_it)
        waitUntil { kit.credits() == "10" }
    }

    @Test
    fun theDailySpinCapStartsOverOnANewDay() {
        val app = RuntimeEnvironment.getApplication()
        val vm = LuckyWheelVM(app)
        AppSettings.setRotateCount(app, 30)
        AppSettings.setLastRotateTime(app, System.currentTimeMillis())
        // 30 spins recorded just now: the cap applies.
        assertTrue(vm.skipRotate())
        AppSettings.setLastRotateTime(app, System.currentTimeMillis() - day)
        // Last spin a day ago: the cap no longer applies.
        assertFalse(vm.skipRotate())
        vm.recordRotate()
        // Recording on a new day starts the count at 1, not 31.
        assertEquals(1, AppSettings.getRotateCount(app))
    }

    @Test
    fun aWatchedRewardVideoShowsFiftyOnReturnAndAddsThem() {
        val kit = wheel()
        val root = kit.page.requireView()
        kit.click(root, R.id.layout_watch_video) // no video loaded: nothing is earned
        // The reward appears only after the page is paused and resumed, as when returning from the
        // video.
        kit.controller.pause().resume()
        WheelKit.idle()
        assertNull(kit.dialog("RewardInfoDialog"))

        InterstitialAdManager.makeReady("lucky_spin_rewardvideo")
        kit.click(root, R.id.layout_watch_video)
        // No reward while the video is out; it appears after resume.
        assertNull(kit.dialog("RewardInfoDialog"))
        kit.controller.pause().resume()
        WheelKit.idle()
        val reward = kit.dialog("RewardInfoDialog")!!.requireView()
        assertEquals(kit.string(R.string.credits_add, "50"), kit.text(reward, R.id.tv_gain_count))
        kit.click(reward, R.id.btn_got_it)
        waitUntil { kit.credits() == "50" }
    }

    @Test
    fun dailyCheckInOnTheServersDayPaysTheSlotOnce() {
        val kit = wheel(popUp = true) // the first visit of the day opens the check-in
        val dialog = kit.dialog("CheckInDialog")!!.requireView()
        val slots = listOf(R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7)
        // Days 1 to 7 pay 50, 50, 50, 80, 80, 80 and 100 credits.
        listOf(50, 50, 50, 80, 80, 80, 100).forEachIndexed { i, credits ->
            val slot = dialog.findViewById<View>(slots[i])
            assertEquals(kit.string(R.string.day_index, i + 1), kit.text(slot, R.id.day_text))
            assertEquals(kit.string(R.string.credits_add, "$credits"), kit.text(slot, R.id.reward_text))
        }
        // Server time equal to the device clock counts as today.
        TimeService.answer(System.currentTimeMillis())
        kit.click(dialog, R.id.btn_check)
        waitUntil { kit.dialog("RewardInfoDialog") != null }
        val reward = kit.dialog("RewardInfoDialog")!!.requireView()
        assertEquals(kit.string(R.string.credits_add, "50"), kit.text(reward, R.id.tv_gain_count))
        kit.click(reward, R.id.btn_got_it)
        waitUntil { kit.credits() == "50" }
        assertEquals(1, AppSettings.getCheckInDays(kit.activity))

        kit.click(kit.page.requireView(), R.id.layout_check_in)
        val again = kit.dialog("CheckInDialog")!!.requireView()
        assertTrue(again.findViewById<View>(R.id.day_1).findViewById<View>(R.id.receive_mask).isShown)
        // On a second open, day 1 shows checked and the button is disabled.
        assertFalse(again.findViewById<View>(R.id.btn_check).isEnabled)
    }

    @Test
    fun checkInIsRetriedWhenTheServerIsSilentAndRefusedOnAnotherDay() {
        val app = RuntimeEnvironment.getApplication()
        // Ten days with the last one yesterday, so the streak goes on.
        AppSettings.setCheckInDays(app, 10)
        AppSettings.setLastCheckTime(app, System.currentTimeMillis() - day)
        val kit = wheel(popUp = true)
        val dialog = kit.dialog("CheckInDialog")!!.requireView()
        // a ten-day streak shows days 6 to 12, five of them checked
        assertEquals(kit.string(R.string.day_index, 6), kit.text(dialog.findViewById(R.id.day_1), R.id.day_text))
        assertEquals(kit.string(R.string.credits_add, "100"), kit.text(dialog.findViewById(R.id.day_7), R.id.reward_text))
        assertTrue(dialog.findViewById<View>(R.id.day_5).findViewById<View>(R.id.receive_mask).isShown)
        assertFalse(dialog.findViewById<View>(R.id.day_6).findViewById<View>(R.id.receive_mask).isShown)

        // No server time has been answered yet, so the check fails with a toast and the button
        // stays clickable for a retry.
        kit.click(dialog, R.id.btn_check)
        waitUntil { ShadowToast.getTextOfLatestToast() == kit.string(R.string.toast_check_fail) }
        assertTrue(dialog.findViewById<View>(R.id.btn_check).isClickable)

        // A server day two days back does not match the device day: a time error, and the streak
        // stays 10.
        TimeService.answer(System.currentTimeMillis() - 2 * day)
        kit.click(dialog, R.id.btn_check)
        waitUntil { kit.dialog("RedeemProcessDialog") != null }
        val error = kit.dialog("RedeemProcessDialog")!!.requireView()
        assertEquals(kit.string(R.string.time_error), kit.text(error, R.id.icon_layout_title))
        assertEquals(kit.string(R.string.check_in_time_error), kit.text(error, R.id.icon_layout_content))
        assertEquals(10, AppSettings.getCheckInDays(app))
    }

    @Test
    fun theStreakGoesOnFromYesterdayAndStartsOverAfterAMissedDay() {
        val app = RuntimeEnvironment.getApplication()
        val vm = CheckInVM(app)
        AppSettings.setCheckInDays(app, 3)
        AppSettings.setLastCheckTime(app, System.currentTimeMillis() - day)
        // A check-in yesterday keeps the streak at 3 and allows one today.
        assertEquals(3, vm.checkInDays)
        assertEquals(CheckInVM.STATUS_CAN_CHECK, vm.checkInStatus)
        vm.checkIn()
        assertEquals(4, AppSettings.getCheckInDays(app))
        assertEquals(CheckInVM.STATUS_CHECKED, vm.checkInStatus)
        AppSettings.setLastCheckTime(app, System.currentTimeMillis() - 2 * day)
        // Last check two days back: checkInDays reads 0, and the next check-in starts the streak
        // at 1.
        assertEquals(0, vm.checkInDays)
        vm.checkIn()
        assertEquals(1, AppSettings.getCheckInDays(app))
    }

    @Test
    fun eachNewInviteePaysAThousandAndTheInviteSharesTheApp() {
        // Two invitees at 1000 credits each give 2000.
        InviteRepository.answer(listOf("ann", "bob"))
        val kit = wheel()
        val root = kit.page.requireView()
        waitUntil {
            kit.credits() == "2000" && kit.text(root, R.id.tv_success_invited) == kit.string(R.string.successful_invited, 2)
        }

        InviteRepository.answer(listOf("ann", "bob", "cy"))
        // A full stop and restart fetches the invites again; the one new invitee adds 1000.
        kit.controller.pause().stop().restart().resume()
        waitUntil {
            kit.credits() == "3000" && kit.text(root, R.id.tv_success_invited) == kit.string(R.string.successful_invited, 3)
        }

        kit.click(root, R.id.layout_invite)
        // Invite starts a chooser wrapping an ACTION_SEND whose text holds the package name.
        val chooser = shadowOf(kit.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(kit.activity.packageName))
    }
}
