/*
 * Maps a video's length in milliseconds onto ZoneClipView's pixel track, so the clip zone and play
 * position can be set and reported in milliseconds. buildClipZone reads the VideoCliperBuilder.
 * Once the view has a width, the item count, per-item time, both conversion rates and the adapter
 * are computed. Times going to the parent are multiplied by mToWidthRate. Pixel positions coming
 * back are multiplied by mToDurationRate and clamped. Until that computation finds items, the
 * rates stay 0.
 */
package com.valvatec.feature.player.ui.controller.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

class VideoCliperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ZoneClipView(context, attrs, defStyleAttr) {

    private lateinit var mVideoCliperBuilder: VideoCliperBuilder
    private var mVideoDuration = 0L
    private var mItemWidth = 0
    /**
     * Pixels per millisecond (countWidth / mVideoDuration). While it is 0, updateZoneDuration
     * returns false.
     */
    private var mToWidthRate = 0.0
    private var mToDurationRate = 0.0
    var startDuration = 0L
        private set
    var endDuration = 0L
        private set//截取的持续时间
    private var mClipMaxVideoDuration: Long = 0
    private var mItemDuration: Long = 0
    private var mItemCount = 0

    fun getItemCount(): Int = mItemCount

    /**
     * A start at or past the end is pulled back 1000 ms from the end, and negatives then become 0.
     * The end is capped at the duration and kept at or above the start. For example, duration
     * 5000, start 6000 and end 7000 give 4000 and 5000. A 600 ms video with start 700 ends up at
     * start 0, because the negative check runs second.
     */
    private fun checkDuration() {
        if (startDuration >= mVideoDuration) startDuration = mVideoDuration - 1000
        if (startDuration < 0) startDuration = 0
        if (endDuration > mVideoDuration) endDuration = mVideoDuration
        if (endDuration < startDuration) endDuration = startDuration
    }

    /**
     * Sizes items so that one usable width holds mClipMaxVideoDuration. E.g. width 1000,
     * cursorWidth 50, item 90 gives 10 items of 1000 ms for a 10000 ms maximum, so a 25000 ms
     * video gets 25 items.
     */
    private fun computeAdapterItemCount(): Int {
        // 最多多少 item
        if (mItemWidth > 0) {
            // Long divided by Float is floating point. A usable width of 0 makes durationPerItem
            // infinite or NaN, and the count below then converts to 0.
            val itemsPerWidth: Float = (measuredWidth - cursorWidth * 2).toFloat() / mItemWidth

            //获取每一个子项的视频长度 1秒的item个数  每一个满宽度的item个数
            val durationPerItem: Float = mClipMaxVideoDuration / itemsPerWidth

            // 当前视频的item总个数
            return (mVideoDuration / durationPerItem).toInt()
        }
        // With no item width there are no items, so performCompute leaves the rates unchanged.
        return 0
    }

    private fun createAdapter() {
        // Each item gets its index and its start time mItemDuration * position. For example,
        // position 3 with 1000 ms items gets 3000.
        adapter = object : ZoneAdapter() {
            override fun getLayoutId(viewType: Int): Int {
                return mVideoCliperBuilder.getLayoutId(viewType)
            }

            override fun convert(itemView: View, position: Int, viewType: Int) {
                mVideoCliperBuilder.bindItem(itemView, position, mItemDuration * position)
            }

            override fun getItemWidth(): Int {
                return mItemWidth
            }

            override fun getItemCount(): Int {
                return mItemCount
            }
        }
    }

    /**
     * Does nothing before the view has a width; onMeasure repeats it on the first pass. A later
     * buildClipZone recomputes and replaces the adapter.
     */
    private fun initAdapter() {
        if (measuredWidth > 0) {
            performCompute()
            createAdapter()
        }
    }

    private fun performCompute() {
        mItemCount = computeAdapterItemCount()
        if (mItemCount > 0) {
            // Integer division drops the remainder: 25999 ms over 25 items gives 1039 ms each.
            mItemDuration = mVideoDuration / mItemCount
            computeCountWidth(mItemWidth, mItemCount)
            mToWidthRate = countWidth.toDouble() / mVideoDuration.toDouble()
            mToDurationRate = mVideoDuration.toDouble() / countWidth.toDouble()
        }
    }

    /**
     * Returns false without touching the zone until the view is measured and has a rate and a
     * duration. For example, a 10000 ms video on a 2500 px track has a rate of 0.25, so 2000 to
     * 6000 ms becomes 500 to 1500.
     */
    private fun updateZoneDuration(): Boolean {
        if (measuredWidth == 0 || mToWidthRate == 0.0 || mVideoDuration == 0L) {
            return false
        }
        if (startDuration < 0) startDuration = 0
        if (endDuration > mVideoDuration) endDuration = mVideoDuration
        val startIndex = (startDuration * mToWidthRate).toInt()
        val endIndex = (endDuration * mToWidthRate).toInt()
        return setSelectClipZone(startIndex, endIndex)
    }

    fun buildClipZone(builder: VideoCliperBuilder) {
        this.mVideoCliperBuilder = builder
        mVideoDuration = mVideoCliperBuilder.getVideoDuration()
        mItemWidth = mVideoCliperBuilder.getItemWidth()
        mClipMaxVideoDuration = mVideoCliperBuilder.getClipMaxDuration()
        initAdapter()
    }

    private var isFirstMeasure = true

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (isFirstMeasure) {
            isFirstMeasure = false
            initAdapter()
            updateZoneDuration()
        }
    }

    /**
     * Times stored before layout are applied by onMeasure. Here, only a negative start and an end
     * past the duration are clamped.
     */
    fun setClipZone(startDuration: Long, endDuration: Long) {
        this.startDuration = startDuration
        this.endDuration = endDuration
        updateZoneDuration()
    }

    /**
     * PS:startDuration、endDuration、totalDuration 单位为ms
     */
    fun setVideoClipListener(
        clipListener: (
            ((
                startDuration: Long, endDuration: Long, totalDuration: Long, curDragX: Int,
                resized: Boolean
            ) -> Unit)
        )? = null
    ) {
        // A null listener passes null to the parent. The mode argument is dropped.
        setOnClipZoneChangeListener(clipListener?.let { clipLis ->
            { startDuration, endDuration, mode, distanceX, resized ->
                this.startDuration = (startDuration * mToDurationRate).toLong()
                this.endDuration = (endDuration * mToDurationRate).toLong()
                checkDuration()
                clipLis.invoke(
                    this.startDuration,
                    this.endDuration,
                    mVideoDuration,
                    distanceX,
                    resized
                )
            }
        })
    }

    fun setVideoCurProgress(duration: Long) {
        updatePlayerIndex((duration * mToWidthRate).toFloat())
    }

    /**
     * 回调当前的进度,裁剪开始时间,裁剪结束时间
     */
    fun setVideoPlayIndexListener(playerIndexListener: (
        ((
        currDuration: Long, startDuration: Long, endDuration: Long,
        totalDuration: Long,
        curDragX: Int
    ) -> Unit)
    )? = null) {
        // The parent's totalCount is replaced by the video duration in milliseconds.
        setOnIndexChangeListener(playerIndexListener?.let { playerListener ->
            { currIndex, startIndex, endIndex, totalCount, curDragX ->
                val currDuration = (currIndex * mToDurationRate).toLong()
                this.startDuration = (startIndex * mToDurationRate).toLong()
                this.endDuration = (endIndex * mToDurationRate).toLong()
                checkDuration()
                playerListener.invoke(
                    currDuration,
                    this.startDuration,
                    this.endDuration,
                    mVideoDuration, curDragX
                )
            }
        })
    }

    /**
     * Read once per buildClipZone. Item width is in pixels, and durations are in milliseconds.
     */
    abstract class VideoCliperBuilder {
        abstract fun getLayoutId(viewType: Int): Int
        abstract fun getItemWidth(): Int
        abstract fun getVideoDuration(): Long
        abstract fun bindItem(itemView: View, position: Int, duration: Long)
        abstract fun getClipMaxDuration(): Long
    }
}
