/*
 * Shows a multi-step redeem dialog that swaps between a text-and-buttons panel, an icon panel and
 * a spinning loader inside one inflated layout. Callers set credits, style and a dismiss callback
 * through chained setters before show, and onViewCreated uses the style to pick the first panel.
 * From the confirm panel, the right button asks RedeemVM to check the redeem and switches to the
 * loader. The view model's "event_redeem_finish" result then chooses the redeem, time-error or
 * network-error panel. Each dismiss reports whether the user asked to go back to the wheel.
 */
package com.valvatec.page.wheel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import com.lib.mvvm.vm.VMFactory
import com.valvatec.R
import com.valvatec.common.dialog.BaseDialog
import com.valvatec.common.onSingleClick
import core.Analytics
import kotlinx.coroutines.launch

class RedeemProcessDialog: BaseDialog() {
    /**
     * Style codes stored in dialogStyle. onViewCreated maps each one to a setup method, and
     * setupVisibility checks it to decide whether touching outside may cancel the dialog.
     */
    companion object {
        const val TAG = "RedeemProcessDialog"
        const val STYLE_CONFIRM = 0
        const val STYLE_LOADING = 1
        const val STYLE_DONE = 2
        const val STYLE_ERROR = 3
        const val STYLE_EXPIRED = 4
        const val STYLE_CHECK_TIME_ERROR = 5
        const val STYLE_NO_ENOUGH = 6
    }

    /**
     * Used as the format argument of the confirm message and handed to redeemAward when the check
     * succeeds.
     */
    @JvmField
    var credits: Int = 0

    @JvmField
    var dialogStyle = STYLE_CONFIRM

    /**
     * Invoked from dismiss with the backToWheel flag.
     */
    @JvmField
    var dismissCallback: ((backToWheel: Boolean) -> Unit)? = null

    /**
     * Created on first use and needs an attached context, because context!! throws before attach.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, VMFactory(context!!))[RedeemVM::class.java]
    }

    /**
     * Set to true only by the "get credits" button of the not-enough panel, and false for every
     * other dismissal path.
     */
    private var backToWheel = false

    /**
     * Runs the suspending view-model redeem in the fragment's lifecycle scope, then shows the
     * success panel and logs the event. The analytics label is "fake_account" only for
     * RedeemVM.AWARD_FAKE_ACCOUNT, and every other type is logged under the second label.
     */
    private fun redeemAward(type: Int) {
        lifecycleScope.launch {
            viewModel.redeemAward(type)
            setupDone()
            val redeemType = if (type == RedeemVM.AWARD_FAKE_ACCOUNT) {
                "fake_account"
            } else {
                "privary_premium"
            }
            Analytics.logEvent("redeem_suc", type = redeemType)
        }
    }

    /**
     * The left button just closes. The right one starts the server check and shows the loader, and
     * the outcome arrives later through the event bound in onCreate.
     */
    private fun setupConfirm() {
        val noIconLayout = requireView().findViewById<LinearLayout>(R.id.no_icon_layout)
        setupVisibility(noIconLayout)
        val noIconContent = requireView().findViewById<TextView>(R.id.no_icon_content)
        noIconContent.text =
            getString(com.pelvobex.cal.privacy.R.string.redeem_confirm_content, credits)
        requireView().findViewById<TextView>(R.id.action_left).onSingleClick {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.action_right).onSingleClick {
            viewModel.checkRedeem()
            setupLoading()
        }
    }

    private fun setupDone() {
        val iconLayout = requireView().findViewById<ConstraintLayout>(R.id.icon_layout)
        setupVisibility(iconLayout)
        val icon = requireView().findViewById<AppCompatImageView>(R.id.icon_layout_icon)
        icon.setImageResource(com.pelvobex.cal.privacy.R.drawable.ic_success)
        val title = requireView().findViewById<TextView>(R.id.icon_layout_title)
        title.text = getString(com.pelvobex.cal.privacy.R.string.redeem_success)
        val content = requireView().findViewById<TextView>(R.id.icon_layout_content)
        content.text = getString(com.pelvobex.cal.privacy.R.string.redeem_success_content)
    }

    private fun setupExpired() {
        val iconLayout = requireView().findViewById<ConstraintLayout>(R.id.icon_layout)
        setupVisibility(iconLayout)
        val icon = requireView().findViewById<AppCompatImageView>(R.id.icon_layout_icon)
        icon.setImageResource(com.pelvobex.cal.privacy.R.drawable.ic_reminder)
        val title = requireView().findViewById<TextView>(R.id.icon_layout_title)
        title.text = getString(com.pelvobex.cal.privacy.R.string.trial_expired)
        val content = requireView().findViewById<TextView>(R.id.icon_layout_content)
        content.text = getString(com.pelvobex.cal.privacy.R.string.trial_expired_content)
    }

    /**
     * dialogStyle is changed before setupVisibility runs so that the loader panel turns off
     * cancel-on-outside-touch.
     */
    private fun setupLoading() {
        dialogStyle = STYLE_LOADING
        val redeemLoading = requireView().findViewById<AppCompatImageView>(R.id.redeem_loading)
        setupVisibility(redeemLoading)
        val loadingAnim =
            AnimationUtils.loadAnimation(activity, com.pelvobex.cal.privacy.R.anim.rotate_360)
        // Cubic Bezier control points (0.42, 0.10) and (0.58, 0.90) make each rotation start
        // slowly, speed up and slow down again.
        loadingAnim.interpolator = PathInterpolatorCompat.create(0.42f, 0.10f, 0.58f, 0.90f)
        redeemLoading.startAnimation(loadingAnim)
    }

    private fun setupNetError() {
        val iconLayout = requireView().findViewById<ConstraintLayout>(R.id.icon_layout)
        setupVisibility(iconLayout)
        val icon = requireView().findViewById<AppCompatImageView>(R.id.icon_layout_icon)
        icon.setImageResource(com.pelvobex.cal.privacy.R.drawable.ic_reminder)
        val title = requireView().findViewById<TextView>(R.id.icon_layout_title)
        title.text = getString(com.pelvobex.cal.privacy.R.string.network_error)
        val content = requireView().findViewById<TextView>(R.id.icon_layout_content)
        content.text = getString(com.pelvobex.cal.privacy.R.string.network_error_content)
    }

    /**
     * Reuses the two action buttons of the no-icon panel, replacing their labels and click
     * handlers with "get credits" and "done".
     */
    private fun setupNoEnough() {
        val noIconLayout = requireView().findViewById<LinearLayout>(R.id.no_icon_layout)
        setupVisibility(noIconLayout)
        val title = requireView().findViewById<TextView>(R.id.no_icon_title)
        title.text = getString(com.pelvobex.cal.privacy.R.string.redeem_failed)
        val content = requireView().findViewById<TextView>(R.id.no_icon_content)
        content.text = getString(com.pelvobex.cal.privacy.R.string.redeem_failed_content)
        requireView().findViewById<TextView>(R.id.action_left).text =
                getString(com.pelvobex.cal.privacy.R.string.get_credits)
        requireView().findViewById<TextView>(R.id.action_right).text =
                getString(com.pelvobex.cal.privacy.R.string.action_done)
        // Marks the dismissal so the callback receives true, before dismiss runs it.
        requireView().findViewById<TextView>(R.id.action_left).onSingleClick {
            backToWheel = true
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.action_right).onSingleClick {
            dismiss()
        }
    }

    /**
     * The checkIn flag only selects the body text. onViewCreated passes true for
     * STYLE_CHECK_TIME_ERROR, and the redeem result code 1 passes false.
     */
    private fun setupTimeError(checkIn: Boolean) {
        val iconLayout = requireView().findViewById<ConstraintLayout>(R.id.icon_layout)
        setupVisibility(iconLayout)
        val icon = requireView().findViewById<AppCompatImageView>(R.id.icon_layout_icon)
        icon.setImageResource(com.pelvobex.cal.privacy.R.drawable.ic_reminder)
        val title = requireView().findViewById<TextView>(R.id.icon_layout_title)
        title.text = getString(com.pelvobex.cal.privacy.R.string.time_error)
        val content = requireView().findViewById<TextView>(R.id.icon_layout_content)
        content.text = getString(
            if (checkIn) {
                com.pelvobex.cal.privacy.R.string.check_in_time_error
            } else {
                com.pelvobex.cal.privacy.R.string.time_error_content
            }
        )
    }

    /**
     * Shows exactly one of the three panels and hides the other two with GONE. It also stops any
     * running loader animation, so switching away from loading halts the spin.
     */
    private fun setupVisibility(visibleView: View) {
        // Reads dialogStyle at call time, so only a style already set to STYLE_LOADING blocks
        // closing by an outside tap.
        dialog?.setCanceledOnTouchOutside(dialogStyle != STYLE_LOADING)
        val redeemLoading = requireView().findViewById<AppCompatImageView>(R.id.redeem_loading)
        redeemLoading?.clearAnimation()
        arrayOf(
            requireView().findViewById<LinearLayout>(R.id.no_icon_layout),
            requireView().findViewById<ConstraintLayout>(R.id.icon_layout),
            requireView().findViewById<AppCompatImageView>(R.id.redeem_loading),
        ).forEach {
            it.visibility = if (it == visibleView) View.VISIBLE else View.GONE
        }
    }

    /**
     * Chained setters return this, so credits, style and callback can be set in one expression
     * before show.
     */
    fun setCredits(credits: Int): RedeemProcessDialog {
        this.credits = credits
        return this
    }

    fun setDialogStyle(style: Int): RedeemProcessDialog {
        this.dialogStyle = style
        return this
    }

    fun setDismissCallback(callback: (Boolean) -> Unit) = apply {
        this.dismissCallback = callback
    }

    /**
     * Runs the parent dismissal first and then reports backToWheel, so the callback sees the value
     * set by whichever button closed the dialog.
     */
    override fun dismiss() {
        super.dismiss()
        dismissCallback?.invoke(backToWheel)
    }

    /**
     * Always uses TAG as the fragment tag.
     */
    fun show(fragmentManager: FragmentManager) {
        super.show(fragmentManager, TAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Result codes: 0 means the check passed and the award is redeemed, 1 is a time error that
        // is also logged, and any other value shows the network error.
        viewModel.bindVmEventHandler<Int>(this, "event_redeem_finish") {
            // Posting onto the view runs the panel change on the view's thread, and a null view
            // (already destroyed) skips the update entirely.
            view?.post {
                when (it) {
                    0 ->
                        redeemAward(credits)
                    1 -> {
                        setupTimeError(false)
                        Analytics.logEvent("redeem_time_error")
                    }
                    else ->
                        setupNetError()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(com.pelvobex.cal.privacy.R.layout.dialog_redeem_process, container)

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<AppCompatImageView>(R.id.redeem_loading)?.clearAnimation()
    }

    /**
     * Dismisses whenever the dialog stops, allowing state loss because this can run after the host
     * has saved its state.
     */
    override fun onStop() {
        dismissAllowingStateLoss()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Chooses the starting panel from the style set before show. A value outside the seven
        // constants matches no branch, so no setup method runs.
        when (dialogStyle) {
            STYLE_CONFIRM -> {
                setupConfirm()
            }
            STYLE_LOADING -> {
                setupLoading()
            }
            STYLE_DONE -> {
                setupDone()
            }
            STYLE_ERROR -> {
                setupNetError()
            }
            STYLE_EXPIRED -> {
                setupExpired()
            }
            STYLE_CHECK_TIME_ERROR -> {
                setupTimeError(true)
            }
            STYLE_NO_ENOUGH -> {
                setupNoEnough()
            }
        }
        // This done button closes the dialog whatever the current panel is.
        requireView().findViewById<TextView>(R.id.action_done).onSingleClick {
            dismiss()
        }
    }
}
