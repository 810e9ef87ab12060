/*
 * Shows a strip of video frame thumbnails over which the user picks a clip segment, then loops
 * playback inside that segment. setSessionTag must run first to bind the presenter, then
 * enterRepeat loads the video, builds the strip and places the clip at the current position. A
 * Timer posts a tick to the UI thread every 600 ms. Each tick pushes the listener's position to
 * the strip and seeks back to the clip start near its end. The strip's clip and play-index
 * callbacks update labels, seek, restart ticking and report analytics, while the controls fade out
 * 5 s after the last interaction.
 */
package com.valvatec.feature.player.ui.controller.views

import android.animation.Animator
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.player.ui.R
import java.util.Timer
import java.util.TimerTask
import kotlin.math.round
import common.AnalyticsEvent
import lib.shared.framework.remote.config.ConfigCenter
import z1.FrameLoadRequest
import z1.ImageLoader
import z1.PlayerPresenter
import common.ScreenUtils

class ABRepeatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Bound by setSessionTag; enterRepeat, exitRepeat and every seek throw
     * UninitializedPropertyAccessException if it was never set.
     */
    private lateinit var mPlayerPresenter: PlayerPresenter
    /**
     * Total video length in ms, copied in enterRepeat; it stays 0 until then.
     */
    private var videoDuration: Long = 0

    private var repeatListener: RepeatListener? = null
    /**
     * 180000 ms is three minutes; it caps both the strip's clip length and the label, which never
     * shows more than 180 seconds.
     */
    private val maxDuration = 180000L
    private var defaultDuration = 60000L
    private val hideDelay = 5000L
    private val progressInterval = 600L
    /**
     * Holds the lesser of maxDuration and the video length; the strip reads it as its maximum clip
     * length.
     */
    private var selectedDuration = maxDuration

    private var handler: Handler? = null
    private var controlsView: View? = null
    private var hideRunnable: Runnable? = null
    private var progressTimer: Timer? = null
    private var progressTask: TimerTask? = null

    // While set, the next clip change only updates the labels and does not seek or report
    private var needsRedraw = true

    init {
        // The config value is in seconds: the fallback is 60000 / 1000 = 60, and the result is
        // scaled back, so a stored 30 gives 30000 ms.
        defaultDuration = ConfigCenter.getStore("player_ui", "abrepeat").getLong("defalut_duration", defaultDuration / 1000) * 1000
        // A no-argument Handler binds to the looper of the constructing thread, so hideRunnable
        // runs there.
        handler = Handler()
        // With attachToRoot true, inflate returns the root, so controlsView is this view itself
        // and alpha changes fade the whole view.
        controlsView = LayoutInflater.from(context).inflate(R.layout.player_ui_ab_layout, this, true)
        findViewById<ImageView>(R.id.ivAbRepeatClose).setOnClickListener { exitRepeat() }
        findViewById<VideoCliperView>(R.id.videoClipView).setVideoClipListener { from, to, duration, dragX, resized ->
            findViewById<TextView?>(R.id.tvStartTime)?.let { it.setText(formatTime((from / 1000).toInt())) }
            findViewById<TextView?>(R.id.tvEndTime)?.let { it.setText(formatTime((to / 1000).toInt())) }
            // Center the time labels under the clip handles, keeping them apart and inside the view
            var sStart = findViewById<VideoCliperView>(R.id.videoClipView).startClipX - findViewById<TextView>(R.id.tvStartTime).width / 2
            var sEnd = findViewById<VideoCliperView>(R.id.videoClipView).endClipX - findViewById<TextView>(R.id.tvEndTime).width / 2
            // Keeps a qb_px_5 gap after the start label: with the start label at 100 and 80 wide
            // and a gap of 5, the end label moves to at least 185.
            if (sEnd < sStart + findViewById<TextView>(R.id.tvStartTime).width + resources.getDimension(R.dimen.qb_px_5)) {
                sEnd = sStart + findViewById<TextView>(R.id.tvStartTime).width + resources.getDimension(R.dimen.qb_px_5)
            }
            // If the end label would pass the right edge, it is pinned there, and the start label
            // shifts left when they would overlap.
            if (sEnd + findViewById<TextView>(R.id.tvEndTime).width > getWidth()) {
                sEnd = (getWidth() - findViewById<TextView>(R.id.tvEndTime).width).toFloat()
                if (sStart + findViewById<TextView>(R.id.tvStartTime).width > sEnd) {
                    sStart = sEnd - findViewById<TextView>(R.id.tvStartTime).width - resources.getDimension(R.dimen.qb_px_5)
                }
            }
            findViewById<TextView>(R.id.tvStartTime).translationX = sStart
            findViewById<TextView>(R.id.tvEndTime).translationX = sEnd
            if (!needsRedraw) {
                controlsView?.setAlpha(1f)
                handler?.removeCallbacks(hideRunnable)
                // Rounds to whole seconds, so a clip from 10000 to 70400 gives 60.4, shown as 60.
                val seconds = round((to - from) / 1000f).toInt()
                showSelectDuration(seconds)
                // Only dragX 0 seeks and restarts ticking; any other value stops the timer, so no
                // tick moves the indicator or seeks until a later call with dragX 0.
                if (dragX == 0) {
                    seekPlayer(from)
                    setVideoCurProgress(from)
                    startProgressTimer()
                    showControls()
                    if (resized) AnalyticsEvent.create("AB_repeat")
                        .put("act", "drag_length")
                        .put("duration", seconds.toString())
                        .report()
                    else AnalyticsEvent.create("AB_repeat")
                        .put("act", "drag_bar")
                        .put("duration", seconds.toString())
                        .report()
                } else stopProgressTimer()
            }
            // Cleared after every call, so only the first clip change after entering, exiting or
            // rotating is treated as a label-only redraw.
            needsRedraw = false
        }
        findViewById<VideoCliperView>(R.id.videoClipView).setVideoPlayIndexListener { current, start, end, total, dragX ->
            controlsView?.setAlpha(1f)
            handler?.removeCallbacks(hideRunnable)
            if (dragX == 0) {
                seekPlayer(current)
                startProgressTimer()
                showControls()
                // The duration field carries the new position in whole seconds here, not a length.
                AnalyticsEvent.create("AB_repeat").put("act", "drag_pos").put("duration", (current / 1000).toString()).report()
            } else stopProgressTimer()
        }
        // Alpha is compared with exactly 1f, so a tap during a fade counts as hidden and shows the
        // controls again.
        setOnClickListener { if (controlsView != null && controlsView?.getAlpha() == 1f) hideControls() else showControls() }
        hideRunnable = Runnable { hideControls() }
    }

    /**
     * Formats seconds as a length, e.g. 75 gives "1 min 15 s" and 45 gives "45 s".
     */
    private fun formatDuration(time: Int): String {
        val min = time / 60
        val sec = time % 60
        return if (min == 0) "$sec s" else "$min min $sec s"
    }

    /**
     * Seconds are not zero-padded: 65 gives "1:5".
     */
    private fun formatTime(time: Int): String {
        val min = time / 60
        val sec = time % 60
        return "$min:$sec"
    }

    private fun setupClipView() {
        val videoInfo = mPlayerPresenter.getVideoInfo()
        val path = videoInfo.path
        selectedDuration =
            if (maxDuration < videoInfo.durationTime) maxDuration else videoInfo.durationTime
        setVisibility(View.VISIBLE)
        findViewById<VideoCliperView>(R.id.videoClipView).buildClipZone(object : VideoCliperView.VideoCliperBuilder() {
            // Each strip item loads the frame at its own time offset through the presenter's
            // session tag.
            override fun bindItem(itemView: View, position: Int, currentShowItemTime: Long) {
                ImageLoader.with(context)
                    .load(FrameLoadRequest(path, currentShowItemTime, position, mPlayerPresenter.getSessionTag()))
                    .into(itemView.findViewById<ImageView>(R.id.imageView))
                itemView.findViewById<TextView>(R.id.textView).setText(position.toString())
            }

            override fun getLayoutId(viewType: Int): Int = R.layout.layout_item_frame

            override fun getItemWidth(): Int = ScreenUtils.dp2px(context, 48f)

            override fun getClipMaxDuration(): Long = selectedDuration

            override fun getVideoDuration(): Long = videoDuration
        })
        stopProgressTimer()
        startProgressTimer()
        showControls()
        var shownDuration = defaultDuration
        val currentPos = if (repeatListener != null) repeatListener!!.getCurrPosition() else 0L
        // Shortens the label near the end: at 50000 with a 70000 video and a 60000 default, it
        // shows "20 s"; a negative result is clamped to 1 by showSelectDuration.
        if (currentPos + shownDuration > videoDuration) shownDuration = videoDuration - currentPos
        showSelectDuration((shownDuration / 1000).toInt())
    }

    /**
     * Resets needsRedraw so the first clip callback of the next session only places labels;
     * playback stop errors are printed and do not block onExit or the report.
     */
    fun exitRepeat() {
        setVisibility(View.GONE)
        stopProgressTimer()
        try {
            mPlayerPresenter.stopPlayback()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (repeatListener != null) repeatListener!!.onExit()
        AnalyticsEvent.create("play_action").put("type", "video").put("from", "video_play").put("act", "exit_AB_repeat").report()
        needsRedraw = true
    }

    /**
     * The video is loaded and prepared before setupClipView builds the strip, and the clip zone is
     * set only after the strip exists.
     */
    fun enterRepeat(listener: RepeatListener) {
        this.repeatListener = listener
        val videoInfo = mPlayerPresenter.getVideoInfo()
        videoDuration = videoInfo.durationTime
        try {
            mPlayerPresenter.load(videoInfo.path)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mPlayerPresenter.prepare()
        setupClipView()
        val currentPlayPos = repeatListener!!.getCurrPosition()
        // The end is capped at the video length: from 30000 with a 60000 default in a 70000 video,
        // the clip is 30000 to 70000.
        findViewById<VideoCliperView>(R.id.videoClipView).setClipZone(currentPlayPos, if (currentPlayPos + defaultDuration < videoDuration) currentPlayPos + defaultDuration else videoDuration)
        seekPlayer(currentPlayPos)
        AnalyticsEvent.create("play_action").put("type", "video").put("from", "video_play").put("act", "enter_AB_repeat").report()
    }

    private fun seekPlayer(msec: Long) = mPlayerPresenter.seekTo(msec.toInt())

    /**
     * Each call restarts the 5 s countdown, so any interaction keeps the controls visible.
     */
    private fun showControls() {
        handler?.removeCallbacks(hideRunnable)
        handler?.postDelayed(hideRunnable, hideDelay)
        controlsView?.animate()?.alpha(1f)?.setDuration(300)?.start()
    }

    private fun hideControls() {
        // The listener removes itself at the end, so later fades from showControls do not carry
        // it.
        controlsView?.animate()?.alpha(0f)?.setDuration(300)?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                controlsView?.animate()?.setListener(null)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })?.start()
    }

    private fun startProgressTimer() {
        // Cancels any running timer first, so at most one timer ticks at a time.
        if (progressTimer != null) stopProgressTimer()
        progressTimer = Timer()
        progressTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread; post moves the tick onto the UI
                // thread, where the views can be touched.
                post { onProgressTick() }
            }
        }
        // A delay of 0 gives the first tick at once, then one every 600 ms.
        progressTimer?.schedule(progressTask, 0, progressInterval)
    }

    private fun stopProgressTimer() {
        // Cancelling stops later runs, but a tick already posted can still run once.
        if (progressTimer != null && progressTask != null) {
            progressTimer?.cancel()
            progressTimer = null
            progressTask = null
        }
    }

    private fun showSelectDuration(seconds: Int) {
        var shown = seconds
        // Zero or negative becomes 1 and anything above 180 becomes 180, so the label is never
        // empty or over the cap.
        if (shown <= 0) shown = 1 else if (shown > maxDuration / 1000) shown = (maxDuration / 1000).toInt()
        findViewById<TextView>(R.id.tvSelectDuration).setText(formatDuration(shown))
    }

    /**
     * With no listener the position is taken as 0, which the loop check then compares with the
     * clip end.
     */
    fun onProgressTick() {
        val currentPos = if (repeatListener != null) repeatListener!!.getCurrPosition() else 0L
        setVideoCurProgress(currentPos)
    }

    private fun setVideoCurProgress(pos: Long) {
        var tmpPos = pos
        val vcv = findViewById<VideoCliperView>(R.id.videoClipView)
        // Jump back to the clip start shortly before the clip end is reached
        if (tmpPos + 1000L > vcv.endDuration) {
            tmpPos = vcv.startDuration
            seekPlayer(vcv.startDuration)
        }
        vcv.setVideoCurProgress(tmpPos)
    }

    /**
     * The strip is rebuilt after the new layout pass via post, with needsRedraw set so the
     * rebuild's clip callback only repositions labels and this block does the seek.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (visibility == View.VISIBLE) {
            needsRedraw = true
            post {
                setupClipView()
                val currentPos = if (repeatListener != null) repeatListener!!.getCurrPosition() else 0L
                val vcv = findViewById<VideoCliperView>(R.id.videoClipView)
                // Reapplies the clip bounds the strip still holds in ms to the rebuilt strip.
                vcv.setClipZone(vcv.startDuration, vcv.endDuration)
                // setupClipView showed the default length; the kept clip's length is shown again.
                showSelectDuration(round((vcv.endDuration - vcv.startDuration) / 1000f).toInt())
                seekPlayer(currentPos)
            }
        }
    }

    fun setSessionTag(tag: String) {
        mPlayerPresenter = PlayerPresenter.getInstance(tag)
    }

    /**
     * The host supplies the playback position in ms for every tick and is notified once the view
     * exits.
     */
    interface RepeatListener {
        fun getCurrPosition(): Long

        fun onExit()
    }
}
