package com.valvatec.feature.player.ui.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.player.ui.R

/**
 * The settings panel's grid: an icon and a title per item. The loop item shows the loop mode's icon;
 * the favourite and audio-track items are marked while on.
 */
class VideoSettingAdapter(data: MutableList<SettingItem>) :
    BaseQuickAdapter<VideoSettingAdapter.SettingItem, BaseViewHolder>(R.layout.item_video_setting, data) {
    class SettingItem(val iconRes: Int, val title: String)

    var isFavorite = false
    var selectAudioTrack = false
    private var loopMode = 0
    private var currentPlayerType = 0

    fun setLoopMode(mode: Int) {
        loopMode = mode
    }

    /** The playback core in use. */
    fun setCurrentPlayerType(type: Int) {
        currentPlayerType = type
    }

    override fun convert(helper: BaseViewHolder, item: SettingItem) {
        helper.setText(R.id.tvTitle, item.title)
        helper.getView<ImageView>(R.id.ivIcon).apply {
            setImageResource(if (item.iconRes == R.drawable.video_ic_loop_none) loopIcon() else item.iconRes)
            isSelected = when (item.iconRes) {
                R.drawable.video_ic_movie_uncollection -> isFavorite
                R.drawable.video_ic_audio_track -> selectAudioTrack
                else -> false
            }
        }
    }

    private fun loopIcon() = when (loopMode) {
        0 -> R.drawable.video_ic_loop_single
        1 -> R.drawable.video_ic_loop_none
        2 -> R.drawable.video_ic_loop_order_list
        else -> R.drawable.video_ic_loop_shuffle
    }
}
