/*
 * The language tags from player_translate_languages are shown as display names. Tapping one asks
 * the session's PlayerPresenter to translate the subtitle into that tag, reports the choice to
 * analytics and closes the dialog.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseMenuDialog
import common.AnalyticsEvent
import z1.PlayerPresenter
import java.util.Locale

/** Subtitle translation: picks the language the session's subtitle is translated into. */
class SubtitleTranslateDialog(context: Context, private val sessionTag: String) : BaseMenuDialog(context) {
    /**
     * The array holds language tags, which are parsed with Locale.forLanguageTag. It also backs
     * the adapter, so a tapped position indexes it directly.
     */
    private val languages = context.resources.getStringArray(R.array.player_translate_languages).toMutableList()

    override fun getLayoutId() = R.layout.dialog_subtitle_translate

    override fun getWidth() = if (isPortrait()) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getHeight() = if (isPortrait()) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT

    override fun initView(savedInstanceState: Bundle?) {
        val list = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_file, languages) {
            override fun convert(helper: BaseViewHolder, item: String) {
                // Names are shown in the device's default locale; for example, the tag "de" reads
                // "German" on an English device.
                helper.setText(R.id.tvName, Locale.forLanguageTag(item).displayLanguage)
            }
        }
        // translateSubtitle receives the raw tag from the array, not the displayed name.
        list.setOnItemClickListener { _, _, position ->
            PlayerPresenter.getInstance(sessionTag).translateSubtitle(languages[position])
            // The event records act=language and the chosen tag as state.
            AnalyticsEvent.create("subtitle_translate").put("act", "language").put("state", languages[position]).report()
            dismiss()
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = list
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tvTitle).setText(R.string.player_subtitle_translate)
    }
}
