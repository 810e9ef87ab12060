/*
 * Each VideoInfo becomes a name row, and the row whose position equals currentPlayingPosition is
 * drawn as selected.
 */
package com.valvatec.feature.player.ui.ui.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.player.ui.R
import z1.VideoInfo
import java.io.File

/** The playlist: a row per video, the playing one marked. */
class VideoListAdapter : BaseQuickAdapter<VideoInfo, BaseViewHolder>(R.layout.item_video_list) {
    /**
     * -1 means no row is marked. Binding only reads this value, so the rows must be refreshed
     * after it changes.
     */
    var currentPlayingPosition = -1

    override fun convert(helper: BaseViewHolder, item: VideoInfo) {
        helper.getView<TextView>(R.id.tvName).apply {
            // A null title falls back to the file name of the path, so /sdcard/a.mp4 shows as
            // a.mp4.
            text = item.title ?: File(item.path).name
            isSelected = helper.layoutPosition == currentPlayingPosition
        }
    }
}
