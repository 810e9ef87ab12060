/*
 * A help dialog whose single button closes it. What happens after it closes is decided beforehand
 * through setShowSubtitleSettingDialog, which returns the dialog so calls can be chained.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseMenuDialog
import com.valvatec.feature.player.ui.subtitle.ui.SubtitleSettingDialog

/** How subtitle translation works; closing it can bring the subtitle settings back. */
class SubtitleTranslateHelpDialog(context: Context, private val sessionTag: String) : BaseMenuDialog(context) {
    private var showSubtitleSettingDialog = false

    /** Whether the subtitle settings open again when this closes. */
    fun setShowSubtitleSettingDialog(show: Boolean) = apply { showSubtitleSettingDialog = show }

    override fun getLayoutId() = R.layout.dialog_subtitle_translate_help

    override fun getWidth() = if (isPortrait()) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tvPositive).setOnClickListener { dismiss() }
        // This listener fires on any dismissal, not only the button. When the flag is set, it
        // opens a new SubtitleSettingDialog for the same session.
        setOnDismissListener {
            if (showSubtitleSettingDialog) SubtitleSettingDialog(context, sessionTag = sessionTag).show()
        }
    }
}
