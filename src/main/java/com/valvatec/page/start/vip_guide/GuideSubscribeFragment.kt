/*
 * Drives the subscription step of the first-run guide: an intro pager that advances itself, a
 * pulsing continue button, and close, cancel and continue actions that all end in initGuide. When
 * the view model has subscriptions enabled, the price and policy are shown and continue opens a
 * purchase request for vm().sku. Otherwise those views are hidden and continue goes straight on.
 * onResume starts the auto-advance and the pulse only while alreadyClick is false, and cancelTask
 * stops both. initGuide sets that flag, so after it runs neither is restarted.
 */
package com.valvatec.page.start.vip_guide

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.valvatec.R
import com.valvatec.common.ui.BaseFragment
import com.valvatec.common.setDebouncedClickListener
import com.valvatec.common.startPulse
import me.relex.circleindicator.CustomIndicator
import core.Analytics
import common.AnalyticsEvent
import core.FeatureFlags
import core.Subscription
import core.PurchaseRequest

class GuideSubscribeFragment : BaseFragment<GuideSubscribeVM>() {
    override fun layoutId(): Int = R.layout.fragment_guide_subscribe
    override fun getNavigateId(): Int = 0

    private val adapter: IntroAdapter by lazy { IntroAdapter() }
    /**
     * All advances are posted through this main-thread handler, so one removeCallbacks call clears
     * any that are pending.
     */
    private val scrollHandler = Handler(Looper.getMainLooper())
    /**
     * initGuide sets this flag. While it is true, neither onResume nor the idle-scroll callback
     * schedules another advance or pulse.
     */
    var alreadyClick = false
    private var onPageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * Holds the animator that startPulse returns, so that cancelTask can stop it.
     */
    private var scaleAnimator: ValueAnimator? = null

    /**
     * Moves the pager forward one page and does nothing if the view is already gone. The next
     * advance is scheduled by the IDLE callback once this scroll settles.
     */
    private val runnable = object : Runnable {
        override fun run() {
            view?.findViewById<ViewPager2>(R.id.vip_intro_page)?.let {
                it.currentItem = it.currentItem + 1
            }
        }
    }

    /**
     * Clears the pending advance, stops the pulse, and animates the continue button back to scale
     * 1 so it is not left mid-pulse. It calls requireView, so it needs the view to exist.
     */
    internal fun cancelTask() {
        scrollHandler.removeCallbacks(runnable)
        scaleAnimator?.cancel()
        requireView().findViewById<ConstraintLayout>(R.id.layout_continue).animate().scaleX(1f).scaleY(1f).start()
    }

    /**
     * The block waits until the lifecycle is at least resumed. If the user is not subscribed and
     * subscriptions are enabled, the parent's initGuide runs from the PersuadeDialog callback;
     * otherwise it runs directly. If the parent is not a VipGuideFragment, nothing is handed over.
     */
    internal fun initGuide() = lifecycleScope.launchWhenResumed {
        AnalyticsEvent.track(true, "guide_use_clicked")
        alreadyClick = true
        if (!Subscription.isSubscribed() && vm().isSubscribeEnable) {
            val dialog = PersuadeDialog()
            dialog.show(childFragmentManager) {
                (parentFragment as? VipGuideFragment)?.getViewModel()?.initGuide()
            }
        } else {
            (parentFragment as? VipGuideFragment)?.getViewModel()?.initGuide()
        }
        // Stops auto-advance and the pulse right after the hand-off; alreadyClick keeps later
        // resumes from restarting them.
        cancelTask()
    }

    /**
     * Records which control closed the page, then takes the same initGuide path, which may still
     * show the PersuadeDialog.
     */
    fun close(closeBy: String) {
        Analytics.trackEvent("close", vm().page, mapOf("close_by" to closeBy))
        initGuide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableOnBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onPageChangeCallback?.let {
            view?.findViewById<ViewPager2>(R.id.vip_intro_page)?.unregisterOnPageChangeCallback(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // onResume restarts auto-advance and the pulse unless alreadyClick has been set by then.
        cancelTask()
    }

    override fun onResume() {
        super.onResume()
        if (!alreadyClick) {
            // Removing first keeps at most one advance pending, and the first advance after each
            // resume waits 8000 ms.
            scrollHandler.removeCallbacks(runnable)
            scrollHandler.postDelayed(runnable, 8000)
            scaleAnimator = requireView().findViewById<ConstraintLayout>(R.id.layout_continue).startPulse()
        }
        Analytics.trackPage(vm().page)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager2>(R.id.vip_intro_page).apply {
            adapter = this@GuideSubscribeFragment.adapter.apply {
                // The pager's pages come from the list the view model generates.
                setData(vm().genIntroItemList())
            }
        }
        // With subscriptions enabled, the indicator is bound with 4 here versus 3 in the other
        // branch. The close button is hidden, so only continue or no-thanks leave the page, and
        // the trial text shows the formatted price of vm().sku.
        if (vm().isSubscribeEnable) {
            requireView().findViewById<CustomIndicator>(R.id.vip_intro_indicator).setViewPager(
                requireView().findViewById(R.id.vip_intro_page), 4
            )
            requireView().findViewById<AppCompatImageView>(R.id.btn_close).apply {
                visibility = View.GONE
            }
            requireView().findViewById<TextView>(R.id.tv_free_trial).text = getString(
                R.string.subscribe_price_desc,
                Subscription.formatPrice(vm().sku)
            )
            requireView().findViewById<TextView>(R.id.tv_policy).apply {
                // Html.fromHtml renders the policy markup, and LinkMovementMethod makes its links
                // tappable.
                text = Html.fromHtml(vm().subscriptionPolicy)
                movementMethod = LinkMovementMethod.getInstance()
            }
            val sku = vm().sku
            val price = Subscription.formatPrice(
                sku
            )
            // The impression uses the sku as its id and the formatted price as its group.
            Analytics.trackImpression(
                contentName = "imp",
                contentId = sku,
                contentGroup = price,
                contentType = "purchase_page",
                pageName = "install_sub_page"
            )
        } else {
            // Without subscriptions, the price, policy and cancel views are hidden and the title
            // is replaced. The close button keeps whatever visibility the layout gives it.
            requireView().findViewById<CustomIndicator>(R.id.vip_intro_indicator).setViewPager(
                requireView().findViewById(R.id.vip_intro_page), 3
            )
            requireView().findViewById<TextView>(R.id.intro_title).setText(R.string.five_star_praise)
            requireView().findViewById<TextView>(R.id.tv_free_trial).apply {
                visibility = View.GONE
            }
            requireView().findViewById<TextView>(R.id.tv_policy).apply {
                visibility = View.GONE
            }
            requireView().findViewById<TextView>(R.id.tv_cancel).apply {
                visibility = View.GONE
            }
        }
        // Start far from the first page so the intro can be scrolled in both directions
        requireView().findViewById<ViewPager2>(R.id.vip_intro_page).setCurrentItem(600, false)
        requireView().findViewById<ViewPager2>(R.id.vip_intro_page).apply {
            val callback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    // Dragging cancels the pending advance so it can't jump a page mid-gesture;
                    // every return to idle, after a drag or an auto-scroll, schedules the next
                    // one while the page is resumed and not yet handled.
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        scrollHandler.removeCallbacks(runnable)
                    } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        scrollHandler.removeCallbacks(runnable)
                        // Later advances come 5000 ms apart. The isResumed check stops scheduling
                        // while paused, since onPause has already cleared the handler.
                        if (isResumed && !alreadyClick) scrollHandler.postDelayed(runnable, 5000)
                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {}
            }
            registerOnPageChangeCallback(callback.apply {
                // Kept so onDestroyView can unregister this same callback.
                onPageChangeCallback = this
            })
        }
        requireView().findViewById<AppCompatImageView>(R.id.btn_close).setDebouncedClickListener {
            close("button")
        }
        requireView().findViewById<TextView>(R.id.tv_cancel).setDebouncedClickListener {
            close("no_thanks")
        }
        requireView().findViewById<ConstraintLayout>(R.id.layout_continue).apply {
            setDebouncedClickListener {
                // When subscriptions are enabled, the guide continues only from the purchase
                // request's callback; otherwise it continues at once. The click is tracked in both
                // cases.
                if (vm().isSubscribeEnable) {
                    PurchaseRequest().show(this@GuideSubscribeFragment, vm().sku, "install_sub_page") {
                        initGuide()
                    }
                } else {
                    initGuide()
                }
                Analytics.trackClick("continue", vm().page)
            }
            // When FeatureFlags.DEBUG is set, a long press requests a fixed product id instead of
            // vm().sku.
            if (FeatureFlags.DEBUG) {
                setOnLongClickListener {
                    PurchaseRequest().show(this@GuideSubscribeFragment, "cal_privacy_lifetime_19.99", "install_sub_page") {
                        initGuide()
                    }
                    return@setOnLongClickListener true
                }
            }
        }
    }

    override fun pageName(): String = "guide_subscribe"
}
