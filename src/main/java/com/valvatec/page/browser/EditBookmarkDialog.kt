/*
 * Lets the user edit a bookmark's name and URL in a dialog, then passes the result to a callback.
 * Callers chain the setters to preset the name, URL and save callback before the view is built.
 * onViewCreated copies the preset values into the two fields and keeps them in sync as the user
 * types. It enables save only while both are non-empty. Saving runs the URL through urlFormat,
 * invokes the callback, then dismisses.
 */
package com.valvatec.page.browser

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valvatec.common.onSingleClick
import com.valvatec.R
import com.valvatec.common.dialog.BaseDialog

class EditBookmarkDialog : BaseDialog() {

    /**
     * Receives this dialog, the name as typed and the URL after urlFormat; if unset, saving just
     * dismisses.
     */
    private var callback: ((EditBookmarkDialog, String, String) -> Unit)? = null

    fun setSaveClick(cb: (EditBookmarkDialog, String, String) -> Unit): EditBookmarkDialog {
        callback = cb
        return this
    }

    /**
     * Preset value shown on open, then overwritten by the name watcher on each edit so the save
     * gate sees the latest text.
     */
    private var bookmarkName: String = ""

    fun setBookmarkName(string: String): EditBookmarkDialog {
        bookmarkName = string
        return this
    }

    private var bookmarkUrl: String = ""

    fun setBookmarkUrl(string: String): EditBookmarkDialog {
        bookmarkUrl = string
        return this
    }

    // Forces https and appends a trailing slash when the URL has no path.
    private fun urlFormat(url: String): String {
        // Scheme-stripped copy used only to test whether anything follows the host: a '/' means
        // the URL already has a path.
        val httpRemoved = url.replace("https://", "", ignoreCase = true)
            .replace("http://", "", ignoreCase = true)
        // The http branches must come before the !https ones, since an http URL does not start
        // with https and would otherwise get a second scheme prefixed.
        return when {
            url.startsWith("http://") && !httpRemoved.contains('/') -> {
                (url + "/").replace("http://", "https://", ignoreCase = false)
            }
            url.startsWith("http://") -> {
                url.replace("http://", "https://", ignoreCase = false)
            }
            !url.startsWith("https://") && !httpRemoved.contains('/') -> "https://$url/"
            !url.startsWith("https://") -> "https://$url"
            !httpRemoved.contains('/') -> "$url/"
            else -> url
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Clearing the translucent-status flag stops the dialog window from drawing under a
            // see-through status bar.
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LayoutInflater.from(context)
            .inflate(com.pelvobex.cal.privacy.R.layout.dialog_edit_bookmark, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fields are filled before the watchers are attached, so these initial setText calls
        // do not run the enable and colour logic.
        requireView().findViewById<EditText>(R.id.edit_bookmark_name).setText(bookmarkName)
        requireView().findViewById<EditText>(R.id.edit_bookmark_url).setText(bookmarkUrl)
        requireView().findViewById<EditText>(R.id.edit_bookmark_name)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    bookmarkName = editable.toString()
                    // Reads both stored fields, so the other field's latest value counts toward
                    // the gate.
                    requireView().findViewById<TextView>(R.id.text_save).isEnabled =
                        bookmarkName.isNotEmpty() && bookmarkUrl.isNotEmpty()
                    // The text colour follows the enabled state just set: accent when save is
                    // possible, the disabled colour otherwise.
                    requireView().findViewById<TextView>(R.id.text_save).setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            if (requireView().findViewById<TextView>(R.id.text_save).isEnabled) {
                                com.pelvobex.cal.privacy.R.color.colorAccent
                            } else {
                                com.pelvobex.cal.privacy.R.color.colorBtnTextUnable
                            }
                        )
                    )
                }

                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                }
            })

        requireView().findViewById<EditText>(R.id.edit_bookmark_url)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // Mirrors the name watcher; both must stay identical so the gate gives the
                    // same answer whichever field changed last.
                    bookmarkUrl = editable.toString()
                    requireView().findViewById<TextView>(R.id.text_save).isEnabled =
                        bookmarkName.isNotEmpty() && bookmarkUrl.isNotEmpty()
                    requireView().findViewById<TextView>(R.id.text_save).setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            if (requireView().findViewById<TextView>(R.id.text_save).isEnabled) {
                                com.pelvobex.cal.privacy.R.color.colorAccent
                            } else {
                                com.pelvobex.cal.privacy.R.color.colorBtnTextUnable
                            }
                        )
                    )
                }

                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                }
            })
        requireView().findViewById<TextView>(R.id.text_save).onSingleClick {
            // The name is passed untrimmed; only the URL is normalised, and it is read fresh from
            // the field rather than from bookmarkUrl.
            callback?.invoke(
                this,
                requireView().findViewById<EditText>(R.id.edit_bookmark_name).text.toString(),
                urlFormat(
                    requireView().findViewById<EditText>(R.id.edit_bookmark_url)
                        .text
                        .toString()
                )
            )
            // Dismissing with state loss allowed lets the dialog close even after the host has
            // saved its instance state.
            this.dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.text_cancel).onSingleClick {
            // Cancel never calls the callback, so any edits are discarded.
            this.dismissAllowingStateLoss()
        }
    }
}
