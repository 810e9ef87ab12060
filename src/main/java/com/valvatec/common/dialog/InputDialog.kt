/*
 * Builds a single-line text input dialog fragment. The chained setters store the title, starting
 * text, length cap, keyboard flag and callback, and onViewCreated reads them all once to fill the
 * layout, so they must be set before the dialog is shown. Cancel only dismisses; OK passes the
 * current text to the callback.
 */
package com.valvatec.common.dialog

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.valvatec.R
import com.valvatec.common.onSingleClick

/** Asks for one line of text; OK hands it to the callback, which closes the dialog by returning true. */
class InputDialog : BaseDialog() {
    private var showKeyboard = false
    private var title: String? = null
    private var content: String? = null
    private var inputLimit = 0
    private var positiveCallback: ((InputDialog, String) -> Boolean)? = null

    fun setShowKeyboard(show: Boolean) = apply { showKeyboard = show }
    fun setTitle(title: String) = apply { this.title = title }
    fun setContent(content: String?) = apply { this.content = content }
    fun setInputLimit(limit: Int) = apply { inputLimit = limit }
    fun setPositiveCallback(callback: (InputDialog, String) -> Boolean) = apply { positiveCallback = callback }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_input, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.dialog_title).text = title
        val edit = view.findViewById<EditText>(R.id.edit_input)
        // A limit of 0 or below leaves the length open. The filter goes on before setText, so
        // longer starting text is cut: a limit of 5 turns "abcdefg" into "abcde".
        if (inputLimit > 0) edit.filters = arrayOf(InputFilter.LengthFilter(inputLimit))
        edit.setText(content)
        edit.setSelection(edit.text.length)
        if (showKeyboard) {
            edit.requestFocus()
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        view.findViewById<View>(R.id.dialog_negative).onSingleClick { dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.dialog_positive).onSingleClick {
            // A missing callback gives null, which is not false, so OK still dismisses. Only an
            // explicit false from the callback keeps the dialog open.
            if (positiveCallback?.invoke(this, edit.text.toString()) != false) dismissAllowingStateLoss()
        }
    }
}
