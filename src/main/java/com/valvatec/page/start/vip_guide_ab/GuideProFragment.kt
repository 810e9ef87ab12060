/*
 * Shows a subscription guide page inside a parent SubscribeIntroFragment and reads the subscribe
 * flag, sku and price from the parent's view model. onViewCreated wires the clicks to the parent:
 * close and thanks call initGuide, and confirm calls subscribeIfEnable. It also sets texts and
 * visibility by that flag. onResume logs an impression once, logs the page show, reapplies
 * setupSubscribe and runs lazyInit a single time. When subscribing is enabled the confirm layout
 * pulses with a scale animation, which onPause cancels and resets.
 */
package com.valvatec.page.start.vip_guide_ab

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.RecyclerView
import com.valvatec.R
import com.valvatec.common.hide
import com.valvatec.common.onSingleClick
import com.valvatec.common.startScaleAnimation
import core.Analytics
import common.ScreenUtils

class GuideProFragment : BaseProFragment<BaseProVM>() {
    /**
     * Guards lazyInit so its setup runs on the first onResume of this instance only; nothing here
     * sets it back to false.
     */
    private var inited = false

    /**
     * Read once from the bundle built by newInstance, and false when the arguments or the key are
     * absent.
     */
    private val scrollable by lazy { arguments?.getBoolean(SCROLLABLE) ?: false }

    /**
     * Keeps the animator returned by startScaleAnimation so onPause can cancel it. It stays null
     * while subscribing is disabled.
     */
    private var scaleAnimator: ValueAnimator? = null

    override fun getNavigateId(): Int = 0

    override fun layoutId(): Int = R.layout.fragment_guide_hidex_pro

    override fun pageName(): String = "GuideProFragment"

    override fun onResume() {
        super.onResume()
        logOnce()
        // Runs on every resume so the trial, thanks and price views follow the parent's current
        // flag.
        setupSubscribe(getParentVM()?.isSubscribeEnable ?: false)
        getParentVM()?.apply {
            Analytics.logPageShow(lastPageName)
        }
        lazyInit()
    }

    override fun onPause() {
        super.onPause()
        cancelAnimate()
    }

    private fun cancelAnimate() {
        scaleAnimator?.cancel()
        // Cancelling can leave the layout mid-scale, so this animates it back to 1x in both axes.
        requireView().findViewById<ConstraintLayout>(R.id.layout_confirm).animate().scaleX(1f).scaleY(1f).start()
    }

    /**
     * Null when the parent is not a SubscribeIntroFragment. Callers then fall back to false, an
     * empty string or no action.
     */
    private fun getParentVM() = (parentFragment as? SubscribeIntroFragment)?.getViewModel()

    private fun lazyInit() {
        if (inited) {
            return
        }
        val isPro = getParentVM()?.isSubscribeEnable ?: false
        if (isPro) {
            requireView().findViewById<TextView>(R.id.btn_continue).setText(R.string.start_free_trial)
            requireView().findViewById<AppCompatImageView>(R.id.btn_close).hide()
        } else {
            requireView().findViewById<TextView>(R.id.btn_continue).setText(R.string.continue_str)
            requireView().findViewById<TextView>(R.id.tv_pro).hide()
            requireView().findViewById<TextView>(R.id.tv_subscribe_desc).hide()
        }

        requireView().findViewById<ConstraintLayout>(R.id.layout_continue).visibility = if (scrollable) View.VISIBLE else View.GONE
        setupSubscribe(isPro)
        vm().initFeatureData(isPro)
        inited = true
    }

    /**
     * Cleared after the first impression event, so later resumes of the same instance send no
     * further impression.
     */
    private var logIMP = true
    private fun logOnce() {
        if (logIMP) {
            Analytics.logPurchaseEvent(
                "imp",
                getParentVM()?.sku ?: "",
                getParentVM()?.price ?: "",
                "purchase_page",
                "install_sub_page"
            )
            logIMP = false
        }
    }

    private fun setupSubscribe(isPro: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_free_trial).visibility = if (isPro) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_thanks).visibility = if (isPro) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_price).visibility = if (isPro) View.VISIBLE else View.GONE

        if (isPro) {
            requireView().findViewById<TextView>(R.id.tv_price).text =
                getString(R.string.subscribe_price, getParentVM()?.price)
            val view = requireView().findViewById<ConstraintLayout>(R.id.layout_confirm)
            scaleAnimator = view.startScaleAnimation()

        }

        if (!isPro) {
            // Takes what remains of the screen height after the qb_px_514 dimension and uses one
            // third of it as the bottom margin. For example, a 2340 px screen and a 1500 px
            // dimension give (2340-1500)/3 = 280 px.
            val margin = (ScreenUtils.getScreenHeight(context) - resources.getDimension(R.dimen.qb_px_514)) / 3
            val params = requireView().findViewById<ConstraintLayout>(R.id.layout_confirm)
                .layoutParams as ConstraintLayout.LayoutParams
            // Keeps the start and end margins, zeroes the top and sets only the bottom.
            params.setMargins(params.marginStart, 0, params.marginEnd, margin.toInt())
            requireView().findViewById<ConstraintLayout>(R.id.layout_confirm).layoutParams = params
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 屏蔽物理返回键
        disableOnBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatImageView>(R.id.btn_close).onSingleClick {
            (parentFragment as? SubscribeIntroFragment)?.initGuide()
            getParentVM()?.lastPageName?.let {
                Analytics.logClick("close", it)
            }
        }

        // doOnPreDraw waits until layout is done, so the bottom and height values read below are
        // measured ones.
        requireView().findViewById<ConstraintLayout>(R.id.product_raise).doOnPreDraw {
            val screenHeight = ScreenUtils.getScreenHeight(context)
            val recyclerViewTop = resources.getDimension(R.dimen.qb_px_164)
            // Free space is the screen height minus the qb_px_164 offset, rv_feature's bottom, the
            // tv_favors height and the product_raise height. Half of it becomes product_raise's
            // top margin, e.g. 2340-400-1200-100-300 = 340 gives 170 px.
            val spaceLeft = screenHeight - recyclerViewTop - requireView().findViewById<RecyclerView>(R.id.rv_feature).bottom -
                    requireView().findViewById<TextView>(R.id.tv_favors).height -
                    requireView().findViewById<ConstraintLayout>(R.id.product_raise).height
            val params = requireView().findViewById<ConstraintLayout>(R.id.product_raise)
                .layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, (spaceLeft / 2).toInt(), 0, 0)
            requireView().findViewById<ConstraintLayout>(R.id.product_raise).layoutParams = params
        }

        setupFeature(requireView().findViewById<RecyclerView>(R.id.rv_feature))

        val isPro = getParentVM()?.isSubscribeEnable ?: false
        // With subscribing enabled the button reads as a free trial and close is hidden. Otherwise
        // the pro title and subscription description are hidden.
        if (isPro) {
            requireView().findViewById<TextView>(R.id.btn_continue).setText(R.string.start_free_trial)


            requireView().findViewById<AppCompatImageView>(R.id.btn_close).hide()
        } else {
            requireView().findViewById<TextView>(R.id.btn_continue).setText(R.string.continue_str)
            requireView().findViewById<TextView>(R.id.tv_pro).hide()
            requireView().findViewById<TextView>(R.id.tv_subscribe_desc).hide()
        }
        requireView().findViewById<ConstraintLayout>(R.id.layout_continue).visibility = if (scrollable) View.VISIBLE else View.GONE

        // The parent's subscribeIfEnable decides whether a purchase starts. This uses a plain
        // click listener, not onSingleClick.
        requireView().findViewById<ConstraintLayout>(R.id.layout_confirm).setOnClickListener {
            (parentFragment as? SubscribeIntroFragment)?.subscribeIfEnable()
        }

        requireView().findViewById<TextView>(R.id.tv_thanks).onSingleClick {
            (parentFragment as? SubscribeIntroFragment)?.initGuide()
        }

        setupSubscribe(isPro)

        vm().initFeatureData(isPro)
    }

    companion object {
        private const val SCROLLABLE = "scrollable"
        /**
         * Stores the flag in the arguments bundle, which Android restores when it recreates the
         * fragment. The lazy scrollable property reads it back from there.
         */
        fun newInstance(scrollable: Boolean): GuideProFragment {
            val fragment = GuideProFragment()
            fragment.arguments = bundleOf(
                SCROLLABLE to scrollable
            )
            return fragment
        }
    }
}
