/*
 * Shows a dialog that checks the subscription purchase through Subscription.verifyPurchase and
 * reports the result to whoever opened it. The caller uses show with a callback. onViewCreated
 * then enters the loading state, which runs verifyVip once the fragment is resumed. A true result
 * dismisses the dialog, while a false one swaps in the retry layout, whose button re-enters the
 * loading state. verifySucPurchase keeps the last result, and onDismiss hands it to the callback.
 */
package com.valvatec.billing.page

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.valvatec.billing.R
import core.Subscription

class VipVerifyDialog : AppCompatDialogFragment() {
    private var verifySuccess: ((Boolean) -> Unit)? = null
    /**
     * Stays false until a check succeeds, so dismissing from the retry state reports false to the
     * callback.
     */
    private var verifySucPurchase = false

    private var pageFrom: String? = null

    private fun showLoadingAnim() {
        // Back-key cancelling is blocked while a check runs; showReVerifyLayout turns it back on.
        isCancelable = false
        requireView().findViewById<LinearLayout>(R.id.layout_loading).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.layout_re_verify).visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.loading).apply {
            val anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.rotate_360)
            anim.interpolator = PathInterpolatorCompat.create(0.42f, 0.1f, 0.58f, 0.9f)
            startAnimation(anim)
        }
        // verifyVip runs only while the fragment is at least resumed, and each call to
        // showLoadingAnim starts another such check.
        lifecycleScope.launchWhenResumed {
            verifyVip()
        }
    }

    private fun showReVerifyLayout() {
        // Letting the user cancel here means onDismiss reports false, since no check has
        // succeeded.
        isCancelable = true
        requireView().findViewById<AppCompatImageView>(R.id.loading).clearAnimation()
        requireView().findViewById<LinearLayout>(R.id.layout_loading).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.layout_re_verify).visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return LayoutInflater.from(requireContext()).inflate(R.layout.dialog_vip_verify, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        verifySuccess?.invoke(verifySucPurchase)
        // Clearing the callback keeps it from firing twice and from holding on to the caller after
        // dismissal.
        verifySuccess = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showLoadingAnim()

        requireView().findViewById<TextView>(R.id.btn_re_verify).setOnClickListener {
            showLoadingAnim()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /** Asks the store whether the purchase is active: yes closes the dialog, no offers a retry. */
    suspend fun verifyVip() {
        verifySucPurchase = Subscription.verifyPurchase()
        // The purchase query can return after the fragment has saved its state, so the dismiss
        // skips that check.
        if (verifySucPurchase) dismissAllowingStateLoss() else showReVerifyLayout()
    }

    /**
     * Returns this so the call can be chained before show.
     */
    fun setPageFrom(pageFrom: String): VipVerifyDialog {
        this.pageFrom = pageFrom
        return this
    }

    /**
     * The callback has to be stored before super.show so that onDismiss finds it. The fragment is
     * added under the tag VipVerifyDialog.
     */
    fun show(fragmentManager: FragmentManager, verifySuccess: ((Boolean) -> Unit)? = null) {
        this.verifySuccess = verifySuccess
        super.show(fragmentManager, "VipVerifyDialog")
    }
}
