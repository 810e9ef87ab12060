/*
 * Shows a privacy and terms notice that the user has to answer with one of two buttons.
 * getContentString builds the body from two string resources: the first is bold, and the second
 * has two bracketed titles turned into LinkSpan links that open the privacy and terms pages
 * through an ACTION_VIEW intent. onViewCreated wires the yes and no buttons to the callbacks from
 * setPositiveClick and setNegativeClick. It passes the dialog itself, so the caller decides
 * whether to dismiss it. Touches outside and the back key are both ignored.
 */
package com.valvatec.common.dialog

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.valvatec.R

class PrivacyAndTermDialog : BaseDialog() {

    /**
     * Neither callback is called with a dismiss; the buttons only invoke them.
     */
    private var positiveCallback: ((BaseDialog) -> Unit)? = null
    private var negativeCallback: ((BaseDialog) -> Unit)? = null

    companion object {
        private const val PRIVACY = "https://www.vaultapp.example/privacy"
        private const val TERM = "https://www.vaultapp.example/term"
    }

    private fun getContentString(): SpannableStringBuilder {
        val privateTips1 = getString(R.string.privacy_term_content_1)
        val privateTips2 = getString(R.string.privacy_term_content_2)
        val privacy = SpannableStringBuilder()
        val ts1 = SpannableString(privateTips1)
        ts1.setSpan(StyleSpan(Typeface.BOLD), 0, ts1.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacy.append(ts1).append("\n")
        val ts2 = SpannableString(privateTips2)
        // The first pair of 《 》 brackets in the second string gets the privacy link, with +1 so
        // the closing bracket is included. The string has to contain these brackets, because a
        // missing one makes indexOfFirst return -1.
        ts2.setSpan(
            LinkSpan(PRIVACY),
            privateTips2.indexOfFirst { it == '《' },
            privateTips2.indexOfFirst { it == '》' } + 1,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )
        // The last pair gets the terms link; with only one pair in the text, both spans would
        // cover the same title.
        ts2.setSpan(
            LinkSpan(TERM),
            privateTips2.indexOfLast { it == '《' },
            privateTips2.indexOfLast { it == '》' } + 1,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )
        privacy.append(ts2)
        return privacy
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_privacy_term, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Taps outside the dialog do not close it.
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.yes).setOnClickListener {
            positiveCallback?.invoke(this@PrivacyAndTermDialog)
        }
        requireView().findViewById<TextView>(R.id.no).setOnClickListener {
            negativeCallback?.invoke(this@PrivacyAndTermDialog)
        }

        requireView().findViewById<AppCompatTextView>(R.id.content).text = getContentString()
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, so the
        // links would do nothing.
        requireView().findViewById<AppCompatTextView>(R.id.content).movementMethod =
            LinkMovementMethod.getInstance()

        dialog?.setOnKeyListener(BackKeyListener)
    }

    /**
     * Passing null removes the handler, and the button then has no effect.
     */
    fun setPositiveClick(click: ((BaseDialog) -> Unit)?): PrivacyAndTermDialog {
        positiveCallback = click
        return this
    }

    fun setNegativeClick(click: ((BaseDialog) -> Unit)?): PrivacyAndTermDialog {
        negativeCallback = click
        return this
    }

    // Swallows the back key so the dialog can only be closed through its buttons
    object BackKeyListener : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, ev: KeyEvent?): Boolean {
            // Returning true marks the event as handled; every other key returns false and gets
            // normal handling.
            return keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    /**
     * Declared inner so onClick can call the fragment's startActivity.
     */
    inner class LinkSpan(private val url: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Replaces the default link look with a fixed color and no underline.
            ds.color = Color.parseColor("#2196F3")
            ds.isUnderlineText = false
        }
    }
}
