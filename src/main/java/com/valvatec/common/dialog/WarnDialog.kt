/*
 * Shows a warning dialog with a title, content text, an optional info line, an optional checkbox
 * and up to two buttons, configured through chained setters that store values in fields.
 * onViewCreated wires the button and checkbox clicks and applies the cancelable flag.
 * onActivityCreated then copies the stored texts, color and checked state into the views, so the
 * setters must be called before the dialog is shown to take effect. The checkbox state is mirrored
 * in isChecked, which callers can read after a click or after dismissal.
 */
package com.valvatec.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import com.valvatec.R
import com.valvatec.common.onSingleClick

class WarnDialog : BaseDialog() {

    private var titleText: String? = null
    private var contentText: CharSequence? = null
    private var infoText: String? = null
    private var checkBoxText: String? = null
    private var negativeText: String? = null
    private var positiveText: String? = null
    /**
     * This starts as the value given to setChecked and then follows every checkbox click; outside
     * code can change it only through setChecked.
     */
    var isChecked: Boolean = false
        private set
    private var positiveCallback: ((View) -> Unit)? = null
    private var negativeCallback: ((View) -> Unit)? = null
    private var checkedChangeCallback : ((View, Boolean) -> Unit)? = null
    /**
     * Null keeps the text color from the layout, and only setContentColor makes it non-null.
     */
    private var contentColor: Int? = null
    /**
     * This is held here and copied into isCancelable in onViewCreated, so the dialog stays
     * non-cancelable unless setCanCancel(true) is called before the view is created.
     */
    private var canCancelable: Boolean = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (positiveText.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.dialog_positive).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.dialog_positive).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dialog_positive).text = positiveText
        }

        if (negativeText.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.dialog_negative).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.dialog_negative).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dialog_negative).text = negativeText
        }

        // Title and content are always shown, even when null, unlike the info line, checkbox and
        // buttons, which are hidden for null or empty text.
        requireView().findViewById<TextView>(R.id.dialog_title).text = titleText
        requireView().findViewById<TextView>(R.id.dialog_content).text = contentText

        contentColor?.let {
            requireView().findViewById<TextView>(R.id.dialog_content).setTextColor(it)
        }


        if (infoText.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.dialog_info).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.dialog_info).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dialog_info).text = infoText
        }

        if (checkBoxText.isNullOrEmpty()) {
            requireView().findViewById<CheckedTextView>(R.id.dialog_checkbox).visibility = View.GONE
        } else  {
            requireView().findViewById<CheckedTextView>(R.id.dialog_checkbox).visibility = View.VISIBLE
            requireView().findViewById<CheckedTextView>(R.id.dialog_checkbox).text = checkBoxText
        }

        // The state is applied whether or not the checkbox is visible, so isChecked keeps the
        // setChecked value even when no checkbox text was given.
        requireView().findViewById<CheckedTextView>(R.id.dialog_checkbox).isChecked = isChecked
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.pelvobex.cal.privacy.R.layout.dialog_warning, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each button dismisses first and then invokes its callback with the clicked view; a null
        // callback just dismisses.
        requireView().findViewById<TextView>(R.id.dialog_positive).onSingleClick {
            dismissAllowingStateLoss()
            positiveCallback?.invoke(it)
        }
        requireView().findViewById<TextView>(R.id.dialog_negative).onSingleClick {
            dismissAllowingStateLoss()
            negativeCallback?.invoke(it)
        }
        requireView().findViewById<CheckedTextView>(R.id.dialog_checkbox).onSingleClick {
            // The view's state is flipped first and then copied into isChecked, so the callback
            // and later reads agree: starting from setChecked(true), one click gives false and
            // calls checkedChangeCallback(view, false).
            requireView().findViewById<CheckedTextView>(R.id.dialog_checkbox).isChecked = !requireView().findViewById<CheckedTextView>(R.id.dialog_checkbox).isChecked
            isChecked = requireView().findViewById<CheckedTextView>(R.id.dialog_checkbox).isChecked

            checkedChangeCallback?.invoke(it, requireView().findViewById<CheckedTextView>(R.id.dialog_checkbox).isChecked)
        }

        // The flag is applied here instead of in setCanCancel, so a setCanCancel call made after
        // the view exists does not change the dialog.
        isCancelable = canCancelable
    }

    fun setCanCancel(can: Boolean): WarnDialog {
        canCancelable = can
        return this
    }

    fun setCheckChangeListener(checked: ((View, Boolean) -> Unit)?): WarnDialog {
        checkedChangeCallback = checked
        return this
    }

    fun setCheckboxText(checkbox: String?): WarnDialog {
        this.checkBoxText = checkbox
        return this
    }

    fun setChecked(checked: Boolean): WarnDialog {
        this.isChecked = checked
        return this
    }

    fun setContent(content: CharSequence?): WarnDialog {
        this.contentText = content
        return this
    }

    fun setContentColor(color: Int): WarnDialog {
        this.contentColor = color
        return this
    }

    fun setInfo(info: String?): WarnDialog {
        this.infoText = info
        return this
    }

    fun setNegativeButton(negative: String?): WarnDialog {
        this.negativeText = negative
        return this
    }

    fun setNegativeClick(callback: ((View) -> Unit)?): WarnDialog {
        this.negativeCallback = callback
        return this
    }

    fun setPositiveButton(positive: String?): WarnDialog {
        this.positiveText = positive
        return this
    }

    fun setPositiveClick(callback: ((View) -> Unit)?): WarnDialog {
        this.positiveCallback = callback
        return this
    }

    fun setTitle(title: String?): WarnDialog {
        this.titleText = title
        return this
    }

}
