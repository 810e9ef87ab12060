/*
 * Shows a seven-slot daily check-in streak with rewards and drives the check-in. Slots are
 * labelled and pre-checked from CheckInVM's streak length. The check button starts a spinner and a
 * time verification, whose result arrives through the event bound in onCreate. That result either
 * records the check-in and animates the next slot, opens a time-error dialog, or shows a toast and
 * re-enables the button.
 */
package com.valvatec.page.wheel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.lifecycle.ViewModelProviders
import com.lib.mvvm.vm.VMFactory
import com.valvatec.R
import com.valvatec.common.dialog.BaseDialog
import com.valvatec.common.widget.CheckInItemView
import core.Analytics
import com.valvatec.common.onSingleClick
import app.common.support.logging.core.output.Logger
import common.ToastUtil
import kotlinx.android.synthetic.main.dialog_check_in.view.*

class CheckInDialog : BaseDialog() {

    private val viewModel: CheckInVM by lazy {
        // Needs an attached fragment because of context!!; it is first read in onCreate.
        ViewModelProviders.of(this, VMFactory(context!!)).get(CheckInVM::class.java)
    }

    private lateinit var views: List<CheckInItemView>

    // Read once and cached, so after viewModel.checkIn() it still holds the streak from before the
    // check-in, which checkIn() relies on to pick the slot.
    private val checkInDays by lazy { viewModel.checkInDays }
    // One reward per streak day; the day index is capped at 6, so every day from the seventh on
    // earns the last value.
    private val checkInReward = arrayListOf(50, 50, 50, 80, 80, 80, 100)

    private var checkInCallback: ((Int) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // verifyTime fires this from a background dispatcher, so the handling is posted to run on
        // the view's UI thread; if the view is already gone, the result is dropped.
        viewModel.bindVmEventHandler(this, CheckInVM.EVENT_VERIFY_FINISH) {
            view?.post {
                when (it) {
                    CheckInVM.RESULT_OK -> {
                        checkIn()
                    }
                    CheckInVM.RESULT_FAIL -> {
                        showTimeErrorDialog()
                    }
                    else -> {
                        showNetErrorToast()
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_check_in, container)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            it.setCanceledOnTouchOutside(false)
            it.window?.run {
                setBackgroundDrawableResource(android.R.color.transparent)
                setWindowAnimations(R.style.animate_dialog)
            }
        }
    }

    override fun onStop() {
        // Dismisses whenever the dialog stops, allowing state loss so the dismiss cannot fail
        // after state has been saved.
        dismissAllowingStateLoss()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        views = listOf(
            view.day_1,
            view.day_2,
            view.day_3,
            view.day_4,
            view.day_5,
            view.day_6,
            view.day_7
        )
        // The seven slots show a sliding window of days that ends no earlier than day 7
        val finalIndex = (checkInDays + 2).coerceAtLeast(7)
        // Example: streak 10 gives finalIndex 12 and checkInIndex 5, so the slots show days 6 to
        // 12 with rewards 80 then 100 six times, the first five checked and slot 5 left for today;
        // streak 3 gives days 1 to 7 with three checked.
        val checkInIndex = checkInDays.coerceAtMost(5)
        Logger.log(
            "LuckyWheel",
            "CheckIn: day = $checkInDays, finalIndex = $finalIndex, checkInIndex = $checkInIndex"
        )
        views.forEachIndexed { index, checkInItemView ->
            val day = finalIndex + index - 7
            checkInItemView.bind(
                getString(R.string.day_index, day + 1),
                checkInReward[day.coerceAtMost(6)]
            )
            if (index < checkInIndex) {
                checkInItemView.setChecked()
            }
        }
        view.btn_close.onSingleClick {
            dismiss()
        }
        view.btn_check.isEnabled = viewModel.checkInStatus == CheckInVM.STATUS_CAN_CHECK
        view.btn_check.onSingleClick {
            // Blocks repeat taps during verification; only the network-error path makes the button
            // clickable again, and the other two paths dismiss the dialog.
            view.btn_check.isClickable = false
            showLoadingAnimator()
            viewModel.verifyTime()
            Analytics.track(
                "click_check", "check_in_dialog"
            )
        }
        Analytics.track(
            "imp", "check_in_dialog"
        )
    }

    private fun checkIn() {
        clearAnimator()
        viewModel.checkIn()
        // Uses the cached streak from before the check-in, so this is the first unchecked slot;
        // the dismiss, the callback and the tracked new streak run only when the item's completion
        // lambda runs.
        views[checkInDays.coerceAtMost(5)].setChecked {
            dismissAllowingStateLoss()
            checkInCallback?.invoke(it)
            Analytics.track(
                "check_suc", checkInDays = checkInDays + 1
            )
        }
    }

    private fun clearAnimator() {
        view!!.tv_check.visibility = View.VISIBLE
        view!!.check_in_loading.visibility = View.GONE
        view!!.check_in_loading.clearAnimation()
    }

    private fun showLoadingAnimator() {
        view!!.tv_check.visibility = View.GONE
        view!!.check_in_loading.visibility = View.VISIBLE
        val animator =
            AnimationUtils.loadAnimation(activity, R.anim.rotate_360).apply {
                interpolator = PathInterpolatorCompat.create(0.42f, 0.1f, 0.58f, 0.9f)
            }
        view!!.check_in_loading.startAnimation(animator)
    }

    private fun showNetErrorToast() {
        clearAnimator()
        view!!.btn_check.isClickable = true
        ToastUtil.show(requireActivity(), R.string.toast_check_fail)
        Analytics.track("check_net_error")
    }

    private fun showTimeErrorDialog(){
        dismissAllowingStateLoss()
        RedeemProcessDialog()
            .setDialogStyle(
                RedeemProcessDialog.STYLE_CHECK_TIME_ERROR
            ).show(parentFragmentManager)
        Analytics.track("check_time_error")
    }

    fun setCheckInCallback(callback: (Int) -> Unit): CheckInDialog {
        checkInCallback = callback
        return this
    }
}
