/*
 * Menu dialog that prefills a search field from the current video and lists matching subtitle
 * files from SubtitleSearch. The picked file's path is handed to the presenter before the dialog
 * closes. The presenter is fixed at construction, and the fullScreen flag passed up is the inverse
 * of notFullScreen.
 */
package com.valvatec.feature.player.ui.subtitle.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseMenuDialog
import common.AnalyticsEvent
import lib.feature.player.core.subtitle.SubtitleSearch
import z1.PlayerPresenter
import z1.PresenterProvider
import java.io.File

/**
 * Online subtitles: searches by the current video's name (or what the user types) and sets the
 * picked result as its subtitle. The player that is not full screen uses the shared presenter.
 */
class SubtitleOnlineDialog(context: Context, notFullScreen: Boolean, private val sessionTag: String) :
    BaseMenuDialog(context, !notFullScreen) {
    private val presenter: PlayerPresenter =
        if (notFullScreen) PresenterProvider.getPresenter() else PlayerPresenter.getInstance(sessionTag)
    private val results = object : BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_file) {
        override fun convert(helper: BaseViewHolder, item: File) {
            helper.setText(R.id.tvName, item.name)
        }
    }

    override fun getLayoutId() = R.layout.dialog_subtitle_online

    /**
     * Portrait uses full width and content height; landscape uses content width and full height.
     * These match the bottom or end gravity that BaseMenuDialog picks.
     */
    override fun getWidth() = if (isPortrait()) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getHeight() = if (isPortrait()) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT

    override fun initView(savedInstanceState: Bundle?) {
        val query = findViewById<EditText>(R.id.etQuery)
        // Uses the title, falling back to the file name without its extension. With no current
        // video the field starts empty.
        query.setText(presenter.currentVideoInfo()?.let { it.title ?: File(it.path).nameWithoutExtension })
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = results
        }
        // The picked file's path is set as the subtitle before the event is reported and the
        // dialog closes.
        results.setOnItemClickListener { _, _, position ->
            presenter.setSubtitle(results.data[position].path, 0)
            AnalyticsEvent.create("subtitle_action").put("act", "online_select").report()
            dismiss()
        }
        findViewById<TextView>(R.id.tvSearch).setOnClickListener {
            // The search runs inside the click, and its results replace the whole list. The empty
            // label shows only when nothing was found.
            results.setNewData(SubtitleSearch.search(context, query.text.toString()).toMutableList())
            findViewById<TextView>(R.id.tvEmpty).visibility = if (results.data.isEmpty()) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { dismiss() }
    }
}
