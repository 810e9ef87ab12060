/*
 * Shows the video's audio tracks in a list, together with a sync offset control. Tapping a row
 * marks tracks with that row's id as selected, refreshes the list, hands the track to
 * onTrackSelectListener, dismisses the dialog and reports an analytics event. The plus and minus
 * press views step curOffsetTime by 0.1 s and round it to one decimal for display. The offset is
 * pushed to onTrackOffsetListener in milliseconds. The dialog is half the screen height in
 * portrait and half the width otherwise.
 */
package com.valvatec.feature.player.ui.subtitle.ui

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseChildDialog
import com.valvatec.feature.player.base.dialog.BaseDialog
import com.valvatec.feature.player.ui.ui.widget.LongPressView
import java.math.BigDecimal
import common.AnalyticsEvent
import common.ScreenUtils
import common.VideoTrack

class AudioTrackDialog : BaseChildDialog, View.OnClickListener {
    var mVideoTrackList: List<VideoTrack> = emptyList()
    /**
     * Offset in seconds; it is sent to the listener multiplied by 1000.
     */
    var curOffsetTime = 0.0f
    var onTrackSelectListener: ((VideoTrack) -> Unit)
    var onTrackOffsetListener: ((Long) -> Unit)

    constructor(
        videoTrackList: List<VideoTrack>, context: Context, parent: BaseDialog?,
        offsetTime: Float, onTrackSelectListener: ((VideoTrack) -> Unit),
        onTrackOffsetListener: ((Long) -> Unit)
    ) : super(context, parent, false) {
        this.mVideoTrackList = videoTrackList
        this.curOffsetTime = offsetTime
        this.onTrackSelectListener = onTrackSelectListener
        this.onTrackOffsetListener = onTrackOffsetListener
    }

    /**
     * Starts the offset at 0.0 s.
     */
    constructor(
        videoTrackList: List<VideoTrack>, context: Context, parent: BaseDialog?,
        onTrackSelectListener: ((VideoTrack) -> Unit),
        onTrackOffsetListener: ((Long) -> Unit)
    ) : this(videoTrackList, context, parent, 0.0f, onTrackSelectListener, onTrackOffsetListener)

    /**
     * Same as above, with no parent dialog.
     */
    constructor(
        videoTrackList: List<VideoTrack>, context: Context, onTrackSelectListener: ((VideoTrack) -> Unit),
        onTrackOffsetListener: ((Long) -> Unit)
    ) : this(videoTrackList, context, null, 0.0f, onTrackSelectListener, onTrackOffsetListener)

    class AudioTrackAdapter(videoTrackList: List<VideoTrack>) :
        BaseQuickAdapter<VideoTrack, BaseViewHolder>(R.layout.adapter_audio_track, videoTrackList) {
        // A null item is drawn with the unselected icon and a null name.
        override fun convert(helper: BaseViewHolder?, item: VideoTrack?) {
            helper?.getView<ImageView>(R.id.ivSelect)?.apply {
                if (item != null && item.selected) {
                    setImageResource(R.drawable.ic_circle_selected_track)
                    isSelected = true
                } else {
                    setImageResource(R.drawable.ic_circle_unselected_track)
                }
            }
            helper?.setText(R.id.tvTrackName, item?.name)
        }
    }

    override fun getHeight(): Int {
        if (isPortrait()) {
            return ScreenUtils.getScreenHeight(context) / 2
        }
        return RecyclerView.LayoutParams.MATCH_PARENT
    }

    override fun getLayoutId(): Int = R.layout.layout_video_track

    override fun getWidth(): Int {
        if (isPortrait()) {
            return RecyclerView.LayoutParams.MATCH_PARENT
        }
        return ScreenUtils.getScreenWidth(context) / 2
    }

    /**
     * Float steps are not exact tenths; updateTimeText rounds the value back after every step.
     */
    private fun plusTime() {
        curOffsetTime += 0.1f
        updateTimeText()
    }

    private fun subTime() {
        curOffsetTime -= 0.1f
        updateTimeText()
    }

    /**
     * Converts seconds to whole milliseconds, so 0.3 s becomes 300. The analytics event carries
     * the seconds value as text.
     */
    private fun updateSyncDuration() {
        onTrackOffsetListener.invoke((curOffsetTime * 1000).toLong())
        AnalyticsEvent.create("audiotrack_action")
            .put("act", "sync_adjust")
            .put("sync_duration", curOffsetTime.toString())
            .report()
    }

    private fun updateTimeText() {
        findViewById<TextView>(R.id.tvSyncTime)?.apply {
            // Rounding goes through the float's text, so 1.25f becomes 1.3 under HALF_UP. It runs
            // only when tvSyncTime is found, and the rounded value is the one later steps and the
            // listener use.
            curOffsetTime = BigDecimal(curOffsetTime.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
            setText("${curOffsetTime}s")
        }
    }

    override fun initEvent() {
        super.initEvent()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTitle).setOnClickListener(this)
        // Every action steps the offset, but the listener is told only on ACTION_DOWN or
        // ACTION_CANCEL. The step runs first, so the value sent includes it.
        findViewById<LongPressView>(R.id.pvPlus).setOnActionListener { action ->
            plusTime()
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
                updateSyncDuration()
            }
        }
        findViewById<LongPressView>(R.id.pvSub).setOnActionListener { action ->
            subTime()
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
                updateSyncDuration()
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<RecyclerView>(R.id.video_track_list).apply {
            layoutManager = LinearLayoutManager(this@AudioTrackDialog.context)
            adapter = AudioTrackAdapter(mVideoTrackList).apply {
                onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
                    override fun onItemClick(
                        adapter: BaseQuickAdapter<Any, BaseViewHolder>?,
                        view: View?,
                        position: Int
                    ) {
                        if (position >= 0 && position < mVideoTrackList.size) {
                            val track = mVideoTrackList[position]
                            mVideoTrackList.forEach {
                                // Matching is by id, so every track sharing the tapped id becomes
                                // selected and all others are cleared.
                                it.selected = it.id == track.id
                            }
                            // Redraws every row so the icons follow the new flags.
                            this@AudioTrackDialog.findViewById<RecyclerView>(R.id.video_track_list)?.adapter?.notifyDataSetChanged()
                            onTrackSelectListener.invoke(track)
                            dismiss()
                            AnalyticsEvent.create("audiotrack_action")
                                .put("act", "chang_track")
                                .put("count", (mVideoTrackList.size - 1).toString())
                                .put("state", if (position == 0) "0" else if (track.id == "-1") "2" else "1")
                                .report()
                        }
                    }
                }
            }
        }
        // Shows the starting offset, already rounded to one decimal.
        updateTimeText()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack, R.id.tvTitle -> onBackPressed()
            else -> {}
        }
    }

}
