/*
 * Drives the start-up guide screens through GuideScreens under Robolectric: the older pager guide,
 * the A/B guide in its two modes and its offer-only form, and the flag one guide leaves for a
 * later screen. Each test opens a destination, moves pagers with go, taps views and reads the
 * navigation destination, so the assertions follow navigation rather than internal state. A
 * purchase ends unpaid unless Subscription.approveNextPurchaseForTest is called first, and that
 * decides whether PersuadeDialog appears and where the guide ends. PersuadeDialog is found by tag
 * in the child fragment manager of whichever fragment hosts it: the guide, or its offer page.
 */
package com.valvatec.page.start

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valvatec.R
import com.valvatec.cloud.CloudActiveFragment
import com.valvatec.page.start.vip_guide.AppIntroFragment
import com.valvatec.page.start.vip_guide.GuideSubscribeFragment
import com.valvatec.page.start.vip_guide.PersuadeDialog
import com.valvatec.page.start.vip_guide.VipGuideFragment
import com.valvatec.page.start.vip_guide_ab.GuideProFragment
import com.valvatec.page.start.vip_guide_ab.SubscribeIntroFragment
import core.AppSettings
import core.Subscription
import me.relex.circleindicator.CustomIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own
     * GuideScreens.
     */
    private val app = GuideScreens()

    /**
     * Jumps without smooth scrolling, then idles through app.idle, so the lookups that follow see
     * the settled page.
     */
    private fun ViewPager2.go(page: Int) {
        setCurrentItem(page, false)
        app.idle()
    }

    /**
     * The cast is nullable, so a missing tag gives null instead of throwing; tests use that null
     * to check the dialog was dismissed or never shown.
     */
    private fun persuadeDialog(host: Fragment) = host.childFragmentManager.findFragmentByTag("PersuadeDialog") as PersuadeDialog?

    @Test
    fun oldGuideShowsTwoIntroPagesThenTheOfferAndLeavesThroughPersuadeDialog() {
        val guide = app.open<VipGuideFragment>(R.id.vipGuideFragment)
        val pager = guide.requireView().findViewById<ViewPager2>(R.id.intro_page)
        val indicator = guide.requireView().findViewById<CustomIndicator>(R.id.intro_indicator)
        // Three dots for three pages: two intro pages, then the offer at index 2.
        assertEquals(3, indicator.childCount)
        pager.go(1)
        // Page fragments are picked by their position argument because the pager can keep
        // neighbouring pages alive at the same time.
        val second = guide.childFragmentManager.fragments.filterIsInstance<AppIntroFragment>().single { it.arguments?.getInt("position") == 1 }
        assertEquals("Parallel space", second.requireView().findViewById<TextView>(R.id.guide_title).text)
        // On an intro page, back does not leave the guide, as the next assertion shows.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("vipGuideFragment", app.destination())
        pager.go(2)
        assertFalse(indicator.isVisible)

        val offer = guide.childFragmentManager.fragments.filterIsInstance<GuideSubscribeFragment>().single()
        val view = offer.requireView()
        val carousel = view.findViewById<ViewPager2>(R.id.vip_intro_page)
        // The carousel opens at item 600 rather than 0 while its indicator shows four dots, so the
        // pager position is not the slide index itself.
        assertEquals(600, carousel.currentItem)
        assertEquals(4, view.findViewById<CustomIndicator>(R.id.vip_intro_indicator).childCount)
        assertEquals("7 days free, then $34.99 a year. Cancel anytime.", view.findViewById<TextView>(R.id.tv_free_trial).text.toString())
        // The cast requires the policy text to be Spanned; the two URLSpans are compared in order,
        // terms first.
        val policy = view.findViewById<TextView>(R.id.tv_policy).text as Spanned
        assertEquals(
            listOf("http://www.calc-vault.example/terms-of-services.html", "http://www.calc-vault.example/privacy.html"),
            policy.getSpans(0, policy.length, URLSpan::class.java).map { it.url })

        // The purchase ends unpaid, so the persuasion comes before the guide goes on.
        app.tap(view.findViewById(R.id.layout_continue))
        assertEquals("vipGuideFragment", app.destination())
        // The dialog lives in the offer's child fragment manager, not the guide's; dismissing it
        // and idling lets the guide move on.
        persuadeDialog(offer)!!.dismiss()
        app.idle()
        assertEquals("defaultDisguiseGuideFragment", app.destination())
        // Leaving the guide writes the flag that the last test relies on.
        assertTrue(AppSettings.disguiseGuideShown)
    }

    @Test
    fun oldGuideBackOnTheOfferAsksOnceMoreAndTheTrialBoughtThereGoesOn() {
        val guide = app.open<VipGuideFragment>(R.id.vipGuideFragment)
        guide.requireView().findViewById<ViewPager2>(R.id.intro_page).go(2)
        // On the offer page, unlike on an intro page, back raises the persuade dialog, attached to
        // the offer.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        val offer = guide.childFragmentManager.fragments.filterIsInstance<GuideSubscribeFragment>().single()
        // Arms one successful purchase, so the dialog's trial button completes it.
        Subscription.approveNextPurchaseForTest()
        app.tap(persuadeDialog(offer)!!.requireView().findViewById(R.id.btn_try))
        // After a paid trial the dialog is gone without a separate dismiss.
        assertNull(persuadeDialog(offer))
        assertTrue(Subscription.isSubscribed())
        assertEquals("defaultDisguiseGuideFragment", app.destination())
    }

    @Test
    fun abGuideModeBStepsWithContinueThenSellsTheTrial() {
        // build(1) selects mode B; build(0) in a later test selects mode A.
        val guide = app.open<SubscribeIntroFragment>(R.id.subscribeIntroFragment, SubscribeIntroFragment.build(1))
        val view = guide.requireView()
        val pager = view.findViewById<ViewPager2>(R.id.intro_page)
        // In mode B swiping is off and the indicator hidden, so the confirm button is the only way
        // forward.
        assertFalse(pager.isUserInputEnabled)
        assertFalse(view.findViewById<View>(R.id.intro_indicator).isVisible)
        app.tap(view.findViewById(R.id.layout_confirm))
        assertEquals(1, pager.currentItem)
        app.tap(view.findViewById(R.id.layout_confirm))
        app.idle()
        assertEquals(2, pager.currentItem)
        // On the last page the guide's own button becomes the trial offer, so the pro page's
        // continue row stays hidden.
        assertEquals("Start free trial", view.findViewById<TextView>(R.id.btn_continue).text)
        assertTrue(view.findViewById<View>(R.id.tv_free_trial).isVisible)

        val pro = guide.childFragmentManager.fragments.filterIsInstance<GuideProFragment>().single().requireView()
        // Six features here, against eight in mode A when the store is unreachable.
        assertEquals(6, pro.findViewById<RecyclerView>(R.id.rv_feature).adapter!!.itemCount)
        assertEquals("$34.99 / year", pro.findViewById<TextView>(R.id.tv_price).text)
        assertFalse(pro.findViewById<View>(R.id.layout_continue).isVisible)

        // The third confirm makes the unpaid purchase, which raises the persuade dialog on the
        // guide itself.
        app.tap(view.findViewById(R.id.layout_confirm))
        app.tap(persuadeDialog(guide)!!.requireView().findViewById(R.id.btn_leave))
        assertEquals("defaultDisguiseGuideFragment", app.destination())
    }

    @Test
    fun abGuideModeASwipesWithTheIndicatorAndWithoutTheStoreListsEightFeatures() {
        // Set before opening, so the guide is built already knowing there is nothing to sell.
        Subscription.setStoreReachableForTest(false)
        val guide = app.open<SubscribeIntroFragment>(R.id.subscribeIntroFragment, SubscribeIntroFragment.build(0))
        val view = guide.requireView()
        val pager = view.findViewById<ViewPager2>(R.id.intro_page)
        assertTrue(pager.isUserInputEnabled)
        assertEquals(3, view.findViewById<CustomIndicator>(R.id.intro_indicator).childCount)
        assertFalse(view.findViewById<View>(R.id.layout_continue).isVisible)
        pager.go(2)
        assertFalse(view.findViewById<View>(R.id.intro_indicator).isVisible)

        val pro = guide.childFragmentManager.fragments.filterIsInstance<GuideProFragment>().single().requireView()
        assertEquals(8, pro.findViewById<RecyclerView>(R.id.rv_feature).adapter!!.itemCount)
        // With no store reachable the price is hidden and the button reads Continue instead of
        // offering a trial.
        assertFalse(pro.findViewById<View>(R.id.tv_price).isVisible)
        assertEquals("Continue", pro.findViewById<TextView>(R.id.btn_continue).text)
        // Without a subscription to sell, continue ends the guide at once.
        app.tap(pro.findViewById(R.id.layout_confirm))
        assertNull(persuadeDialog(guide))
        assertEquals("defaultDisguiseGuideFragment", app.destination())
    }

    @Test
    fun onlySubShowsTheOfferAloneAndItsCloseGoesThroughPersuadeDialog() {
        // The second argument limits the pager to the offer page alone.
        val guide = app.open<SubscribeIntroFragment>(R.id.subscribeIntroFragment, SubscribeIntroFragment.build(1, true))
        assertEquals(1, guide.requireView().findViewById<ViewPager2>(R.id.intro_page).adapter!!.itemCount)
        // The thanks link does not leave by itself: the destination holds until the persuade
        // dialog is answered.
        app.tap(guide.requireView().findViewById(R.id.tv_thanks))
        assertEquals("subscribeIntroFragment", app.destination())
        app.tap(persuadeDialog(guide)!!.requireView().findViewById(R.id.btn_leave))
        assertEquals("defaultDisguiseGuideFragment", app.destination())
    }

    @Test
    fun onlySubBackClosesTheGuideThroughPersuadeDialog() {
        val guide = app.open<SubscribeIntroFragment>(R.id.subscribeIntroFragment, SubscribeIntroFragment.build(1, true))
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        app.tap(persuadeDialog(guide)!!.requireView().findViewById(R.id.btn_leave))
        assertEquals("defaultDisguiseGuideFragment", app.destination())
    }

    @Test
    fun oldGuideHandledWhileItsCarouselMovesStopsTheCarousel() {
        val guide = app.open<VipGuideFragment>(R.id.vipGuideFragment)
        guide.requireView().findViewById<ViewPager2>(R.id.intro_page).go(2)
        val offer = guide.childFragmentManager.fragments.filterIsInstance<GuideSubscribeFragment>().single()
        // Continue is tapped while the carousel is still moving, and the carousel settles after it.
        val carousel = offer.requireView().findViewById<ViewPager2>(R.id.vip_intro_page)
        // Smooth scrolling starts an animation that is still running when continue is clicked.
        carousel.setCurrentItem(601, true)
        offer.requireView().findViewById<View>(R.id.layout_continue).performClick()
        // Six seconds of main-looper time let the scroll finish and posted timers run; 601
        // afterwards shows nothing moved the carousel further.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(601, carousel.currentItem)
    }

    @Test
    fun theDisguiseGuideFlagThatOneGuideWritesIsReadByAnotherGuidesStartVM() {
        val ab = app.open<SubscribeIntroFragment>(R.id.subscribeIntroFragment, SubscribeIntroFragment.build(0, true))
        // Subscribed before leaving, so the thanks link exits at once instead of raising the
        // persuade dialog as in the offer-only tests.
        Subscription.setSubscribedForTest(true)
        app.tap(ab.requireView().findViewById(R.id.tv_thanks))
        assertEquals("defaultDisguiseGuideFragment", app.destination())

        // Pops back to cloudActiveFragment if it is on the back stack and keeps it; otherwise
        // nothing is popped.
        app.nav.popBackStack(R.id.cloudActiveFragment, false)
        app.tap(app.open<CloudActiveFragment>(R.id.cloudActiveFragment).requireView().findViewById(R.id.tv_close))
        // The cloud page closes to mainFragment rather than to the disguise guide, because the
        // flag written above is read here.
        assertEquals("mainFragment", app.destination())
    }
}
