/*
 * Shows the result of a reward draw, with the credit amount passed in through setCredits before
 * the dialog is shown. onViewCreated picks either a no-reward text set when credits is 0 or
 * credit-filled strings. The button dismisses the dialog, and onDismiss then runs the callback set
 * by setDismissCallback. Both setters return the dialog so calls can be chained.
 */
package com.valvatec.page.wheel

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import com.valvatec.R
import e.l.e.ViewUtils

class RewardInfoDialog : AppCompatDialogFragment() {

    private var dismissCallback: (() -> Unit)? = null
    /**
     * Zero means no reward, and it is also the default when setCredits is never called.
     */
    private var credits: Int = 0

    fun setCredits(credits: Int): RewardInfoDialog {
        this.credits = credits
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(com.pelvobex.cal.privacy.R.layout.dialog_reward_info, container)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the base dismissal, whether dismissed by the button or otherwise.
        dismissCallback?.invoke()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog ?: return
        // Only the button or back can close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setWindowAnimations(com.pelvobex.cal.privacy.R.style.animate_dialog)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaces title, count, content and button texts with the no-reward wording and hides the
        // spacer.
        if (credits == 0) {
            requireView().findViewById<TextView>(R.id.tv_title).text = getString(com.pelvobex.cal.privacy.R.string.unfortunately)
            requireView().findViewById<TextView>(R.id.tv_gain_count).text = getString(com.pelvobex.cal.privacy.R.string.thanks)
            requireView().findViewById<TextView>(R.id.tv_space).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_content).text = getString(com.pelvobex.cal.privacy.R.string.gain_no_text)
            requireView().findViewById<TextView>(R.id.btn_got_it).text = getString(com.pelvobex.cal.privacy.R.string.action_done)
        } else {
            // Credits is formatted as a string here but passed as an Int to the content string.
            requireView().findViewById<TextView>(R.id.tv_gain_count).text = getString(com.pelvobex.cal.privacy.R.string.credits_add, credits.toString())
            requireView().findViewById<TextView>(R.id.tv_content).text = getString(com.pelvobex.cal.privacy.R.string.gain_reward_text, credits)
        }



        ViewUtils.setOnClick(requireView().findViewById<TextView>(R.id.btn_got_it)) {
            dismiss()
        }
    }

    fun setDismissCallback(callback: () -> Unit): RewardInfoDialog {
        dismissCallback = callback
        return this
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
