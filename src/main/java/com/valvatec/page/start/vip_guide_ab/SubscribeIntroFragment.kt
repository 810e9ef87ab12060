/*
 * Runs an onboarding guide: a ViewPager2 of intro pages that ends on a subscription page, or only
 * the subscription page when onlySub is set. Two modes come from the nav args. Mode A lets the
 * user swipe and shows a page indicator. Mode B blocks swiping and moves pages through a shared
 * confirm button. Each page selection switches the bottom controls between an intro state and a
 * subscribe state, and the subscribe state may start a pulsing scale animation that cancelAnimate
 * stops. Every exit path goes through initGuide, which may show a persuade dialog before calling
 * vm().initGuide; the navigation overrides then move to the main, password or disguise-guide
 * screen.
 */
package com.valvatec.page.start.vip_guide_ab

import android.animation.ValueAnimator
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.valvatec.R
import com.valvatec.common.animateScale
import com.valvatec.common.hide
import com.valvatec.common.onThrottledClick
import com.valvatec.common.show
import com.valvatec.page.setting.DefaultDisguiseGuideFragment
import com.valvatec.page.start.GuideBaseFragment
import com.valvatec.page.start.vip_guide.PersuadeDialog
import me.relex.circleindicator.CustomIndicator
import core.Analytics
import common.AnalyticsEvent
import core.AppSettings
import core.PurchaseRequest
import common.ScreenUtils
import core.Subscription

class SubscribeIntroFragment : GuideBaseFragment<GuideABVM>() {
    private val args by navArgs<SubscribeIntroFragmentArgs>()

    /**
     * Set only in the subscribe state when subscription is enabled; it holds the animator that
     * animateScale returns for layout_confirm.
     */
    private var scaleAnimator: ValueAnimator? = null

    /** Only mode A lets the user swipe through the intro pages. */
    private val canScroll: Boolean
        get() = args.mode == MODE_GUIDE_A

    /**
     * Stops the pulsing animator and animates layout_continue back to scale 1. It calls
     * requireView, so it must only run while the view exists.
     */
    fun cancelAnimate(){
        scaleAnimator?.cancel()
        requireView().findViewById<ConstraintLayout>(R.id.layout_continue).animate().scaleX(1f).scaleY(1f).start()
    }

    companion object {
        const val MODE_GUIDE_A = 0
        const val MODE_GUIDE_B = 1

        /**
         * Builds the navigation argument Bundle for this screen; onlySub defaults to false.
         */
        fun build(mode: Int,onlySub: Boolean = false) = SubscribeIntroFragmentArgs(mode,onlySub).toBundle()


    }

    override fun getNavigateId(): Int = R.id.subscribeIntroFragment

    /**
     * Adjusts only mode B with subscription disabled. The bottom margin is (screen width −
     * qb_px_514) / 3, truncated. For example, a 1080 px screen with that dimension at 480 px gives
     * 600 / 3 = 200 px. The start and end margins are kept and the top margin is set to 0.
     */
    private fun fixConfirmPos(){
        if(!canScroll){
            if(!vm().isSubscribeEnable){
                val screenWidth = ScreenUtils.screenWidth(context)
                val basePadding = resources.getDimension(R.dimen.qb_px_514)
                val margin = (screenWidth - basePadding) / 3
                val layoutConfirm = requireView().findViewById<ConstraintLayout>(R.id.layout_confirm)
                val layoutParam = layoutConfirm.layoutParams as ConstraintLayout.LayoutParams
                layoutParam.setMargins(layoutParam.marginStart, 0, layoutParam.marginEnd, margin.toInt())
                requireView().findViewById<ConstraintLayout>(R.id.layout_confirm).layoutParams = layoutParam
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager2>(R.id.intro_page).apply {
            adapter = PagerAdapter(this@SubscribeIntroFragment)
            isUserInputEnabled = canScroll
            // With at most three pages, a limit of 2 keeps every page's fragment alive from any
            // position.
            offscreenPageLimit = 2
        }
        if (canScroll){
            requireView().findViewById<CustomIndicator>(R.id.intro_indicator).show()
            // The indicator count must match PagerAdapter.getItemCount: 1 for onlySub, otherwise
            // 3.
            requireView().findViewById<CustomIndicator>(R.id.intro_indicator).setViewPager(requireView().findViewById<ViewPager2>(R.id.intro_page),if (args.onlySub) 1 else 3
            )
        }

        // Page 2 is the subscription page unless onlySub is set, in which case the only page is
        // the subscription page.
        requireView().findViewById<ViewPager2>(R.id.intro_page).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (args.onlySub) {
                    setupSubscribeContinueLayout()
                } else {
                    when (position) {
                        2 -> setupSubscribeContinueLayout()
                        else -> setupIntroContinueLayout()
                    }
                }
            }
        })

        // Mode B starts with the continue controls visible; mode A shows them only after the
        // callback selects a state.
        requireView().findViewById<ConstraintLayout>(R.id.layout_continue).isVisible = !canScroll
        // With onlySub, a tap goes straight to purchase. Otherwise page 0 always advances. Page 1
        // advances only in mode A or when subscription is enabled; if not, the guide finishes and
        // skips the subscription page. Page 2 and beyond go to purchase.
        requireView().findViewById<ConstraintLayout>(R.id.layout_confirm).setOnClickListener {
            if (args.onlySub) {
                subscribeIfEnable()
                return@setOnClickListener
            }
            when (requireView().findViewById<ViewPager2>(R.id.intro_page).currentItem) {
                0 -> requireView().findViewById<ViewPager2>(R.id.intro_page).apply { setCurrentItem(currentItem + 1, true)  }
                1 -> {
                    if (vm().isSubscribeEnable || canScroll) {
                        requireView().findViewById<ViewPager2>(R.id.intro_page).apply { setCurrentItem(currentItem + 1, true) }
                        return@setOnClickListener
                    }
                    Analytics.track("continue", "sub_guide_2_page")
                    initGuide()
                }
                else -> subscribeIfEnable()
            }
        }
        // Throttled so repeated taps do not start initGuide several times in quick succession.
        requireView().findViewById<TextView>(R.id.tv_thanks).onThrottledClick {
            Analytics.track("close", vm().lastPageName)
            initGuide()
        }
        if (args.onlySub) {
            // Sends the event with false when the view is created; initGuide sends the same event
            // with true once the guide finishes.
            AnalyticsEvent.send(false, "guide_use_clicked")
        }
    }

    inner class PagerAdapter(hostFragment: Fragment) : FragmentStateAdapter(hostFragment) {
        /**
         * Without onlySub: position 0 and 1 are VipIntroFragment with their position and the mode,
         * and position 2 is GuideProFragment. With onlySub, position 0 alone is GuideProFragment.
         */
        override fun getItemCount(): Int = if (args.onlySub) 1 else 3

        override fun createFragment(position: Int): Fragment = when {
            args.onlySub -> GuideProFragment.newInstance(canScroll)
            position in 0..1 -> {
                VipIntroFragment.newInstance(position,args.mode)
            }
            else -> {
                GuideProFragment.newInstance(canScroll)
            }
        }
    }

    /**
     * Set once initGuide runs, so onResume stops restoring the subscribe state and restarting the
     * animation.
     */
    private var alreadyClick = false

    /**
     * Waits until the fragment is resumed. The persuade dialog appears only when the user is not
     * subscribed and subscription is enabled, and vm().initGuide then runs from the dialog's
     * callback.
     */
    fun initGuide() = lifecycleScope.launchWhenResumed {
        AnalyticsEvent.send(true, "guide_use_clicked")
        alreadyClick = true
        if (!Subscription.isSubscribed() && vm().isSubscribeEnable){
            PersuadeDialog().show(childFragmentManager) { vm().initGuide() }
        }else{
            vm().initGuide()
        }
        cancelAnimate()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so the permission request is repeated each time the screen comes
        // back, except in onlySub mode.
        if (!args.onlySub) lifecycleScope.launchWhenResumed {requestSdcardPermission()}
    }

    /**
     * In mode A the indicator replaces the continue controls. Mode B shows the plain continue
     * button and hides the trial text and the thanks link.
     */
    private fun setupIntroContinueLayout() {
        cancelAnimate()
        if (canScroll){
            requireView().findViewById<CustomIndicator>(R.id.intro_indicator).show()
            requireView().findViewById<ConstraintLayout>(R.id.layout_continue).hide()
            return
        }
        requireView().findViewById<TextView>(R.id.btn_continue).setText(R.string.continue_str)
        requireView().findViewById<ConstraintLayout>(R.id.layout_continue).apply {
            show()
            findViewById<TextView>(R.id.tv_free_trial).hide()
            requireView().findViewById<TextView>(R.id.tv_thanks).hide()
        }
    }

    private fun setupSubscribeContinueLayout() {
        // Cancels first, so a running animator is not replaced while it still plays.
        cancelAnimate()
        requireView().findViewById<CustomIndicator>(R.id.intro_indicator).hide()
        val isNormal = vm().isSubscribeEnable
        if (isNormal) requireView().findViewById<TextView>(R.id.btn_continue).setText(R.string.start_free_trial)
        if (canScroll.not()) requireView().findViewById<ConstraintLayout>(R.id.layout_continue).apply {
            show()
            findViewById<TextView>(R.id.tv_free_trial).isVisible = isNormal
            requireView().findViewById<TextView>(R.id.tv_thanks).isVisible = isNormal
            // The animation and the trial and thanks views appear only when subscription is
            // enabled.
            if (isNormal) scaleAnimator = requireView().findViewById<ConstraintLayout>(R.id.layout_confirm).animateScale()
            fixConfirmPos()
        }
    }

    fun subscribeIfEnable() {
        if (vm().isSubscribeEnable){
            // The purchase dialog's callback finishes the guide. The continue event below is
            // tracked in both branches.
            PurchaseRequest().showVipDialog(this, vm().sku, "install_sub_page") { initGuide() }
        }else {
            initGuide()
        }
        Analytics.track("continue", vm().lastPageName)
    }

    /** 引导页返回键 */
    override fun onBackPressed(){
        // Back does nothing on the intro pages and closes the guide only on the subscription page.
        if (args.onlySub || requireView().findViewById<ViewPager2>(R.id.intro_page).currentItem == 2) {
            Analytics.track("close", vm().lastPageName)
            initGuide()
        }
    }

    /**
     * 回到MainFragment
     */
    override fun toMainFragment() {
        navigate(R.id.action_subscribeIntroFragment_to_mainFragment)
    }

    /**
     * 回到导航页
     */
    override fun toDisguiseGuidePage() {
        // The flag is stored right after the navigate call.
        navigate(R.id.action_subscribeIntroFragment_to_defaultDisguiseGuideFragment,
            DefaultDisguiseGuideFragment.newInstance(1))
        AppSettings.disguiseGuideShown = true
    }

    /**
     * 继续
     */
    override fun onContinue(hasUser: Boolean) {
        // hasUser picks the password screen; otherwise the disguise guide opens.
        if(hasUser) navigate(R.id.action_subscribeIntroFragment_to_passwordFragment)
        else toDisguiseGuidePage()
    }

    override fun onPause() {
        super.onPause()
        cancelAnimate()
    }

    override fun onResume() {
        super.onResume()
        // Each resume applies immersive full screen, since onStop restores normal system UI.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }else{
            requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        // Restores the subscribe state that onPause left with its animation cancelled, but only on
        // the subscription page and before the guide has finished.
        if (alreadyClick.not() && (args.onlySub || requireView().findViewById<ViewPager2>(R.id.intro_page).currentItem == 2)){
            setupSubscribeContinueLayout()
        }
    }

    override fun onStop() {
        super.onStop()
        requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    override fun layoutId(): Int = R.layout.fragment_vip_intro

    override fun pageName(): String = "SubscribeIntro"

    /**
     * Gives other code public access to this fragment's view model.
     */
    fun getViewModel(): GuideABVM = vm()

}
