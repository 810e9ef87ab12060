/*
 * Draws the zone, handles and playhead in dispatchDraw over a horizontal RecyclerView with side
 * padding. Strip positions become view x by adding cursorWidth and subtracting the scroll offset.
 * Touches that land on a handle, the zone or the playhead are intercepted from the list and turned
 * into drags; all other touches scroll the list. computeCountWidth must run before
 * setSelectClipZone, which refuses every zone while countWidth is 0.
 */
package com.valvatec.feature.player.ui.controller.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import common.ScreenUtils
import kotlin.math.abs

/**
 * A horizontal strip of adapter items (video frames) that scrolls, with a selected zone between two
 * handles and a playhead. Positions are pixels along the strip, 0 to countWidth. Dragging a handle
 * changes the zone's length, from one handle's width up to the view's inner width; dragging inside
 * the zone moves it; dragging the playhead moves it within the zone. While a drag goes on the
 * listeners get the move's distance, and 0 when it ends.
 */
open class ZoneClipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * This is both the width of each handle and the strip's side padding, so strip position 0 sits
     * just right of the left handle.
     */
    val cursorWidth = ScreenUtils.dp2px(context, 12f)
    var countWidth = 0
        private set
    var adapter: ZoneAdapter? = null
        set(value) {
            field = value
            strip.adapter = value?.let { Items(it) }
        }
    /**
     * Example: cursorWidth 36, start 100 and a scroll offset of 40 give a startClipX of 96 on
     * screen.
     */
    val startClipX get() = (cursorWidth + start - strip.computeHorizontalScrollOffset()).toFloat()
    val endClipX get() = (cursorWidth + end - strip.computeHorizontalScrollOffset()).toFloat()

    private val strip = RecyclerView(context)
    private var start = 0
    private var end = 0
    private var index = 0f
    private var drag = NONE
    private var lastX = 0f
    /**
     * Receives start, end, the dragged part, the last move's distance, and whether a handle,
     * rather than the whole zone, was dragged.
     */
    private var clipListener: ((Int, Int, Int, Int, Boolean) -> Unit)? = null
    /**
     * Receives the playhead, start, end, the adapter's item count and the last move's distance.
     */
    private var indexListener: ((Int, Int, Int, Int, Int) -> Unit)? = null
    private val shade = Paint().apply { color = 0x99000000.toInt() }
    private val frame = Paint().apply { color = 0xFFFFC107.toInt() }
    private val playhead = Paint().apply { color = 0xFFFFFFFF.toInt() }

    init {
        setWillNotDraw(false)
        strip.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        strip.setPadding(cursorWidth, 0, cursorWidth, 0)
        strip.clipToPadding = false
        // Redraws the overlay on every scroll, since all its x positions depend on the scroll
        // offset.
        strip.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = invalidate()
        })
        addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun computeCountWidth(itemWidth: Int, itemCount: Int) {
        countWidth = itemWidth * itemCount
    }

    /** Selects start to end (kept on the strip); false when the strip has no width yet or the zone is empty. */
    fun setSelectClipZone(startPx: Int, endPx: Int): Boolean {
        // Example: with countWidth 2000, (-50, 3000) becomes (0, 2000) and is accepted, while
        // (300, 300) is refused.
        val s = startPx.coerceIn(0, countWidth)
        val e = endPx.coerceIn(0, countWidth)
        if (countWidth <= 0 || e <= s) return false
        start = s
        end = e
        invalidate()
        clipListener?.invoke(start, end, NONE, 0, false)
        return true
    }

    fun updatePlayerIndex(px: Float) {
        index = px
        invalidate()
    }

    fun setOnClipZoneChangeListener(listener: ((Int, Int, Int, Int, Boolean) -> Unit)?) {
        clipListener = listener
    }

    fun setOnIndexChangeListener(listener: ((Int, Int, Int, Int, Int) -> Unit)?) {
        indexListener = listener
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (countWidth <= 0 || end <= start) return
        val h = height.toFloat()
        val s = startClipX
        val e = endClipX
        // Shades everything outside the two handles. It then draws the handles, top and bottom
        // bars one sixteenth of the height thick, and a 4-pixel playhead.
        canvas.drawRect(0f, 0f, s - cursorWidth, h, shade)
        canvas.drawRect(e + cursorWidth, 0f, width.toFloat(), h, shade)
        canvas.drawRect(s - cursorWidth, 0f, s, h, frame)
        canvas.drawRect(e, 0f, e + cursorWidth, h, frame)
        canvas.drawRect(s, 0f, e, h / 16, frame)
        canvas.drawRect(s, h - h / 16, e, h, frame)
        val x = cursorWidth + index - strip.computeHorizontalScrollOffset()
        canvas.drawRect(x - 2, 0f, x + 2, h, playhead)
    }

    /**
     * Only a DOWN on a draggable part is taken from the list; otherwise the RecyclerView keeps the
     * gesture and scrolls.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) =
        ev.actionMasked == MotionEvent.ACTION_DOWN && target(ev.x) != NONE

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                drag = target(event.x)
                lastX = event.x
                // Returning false on a miss means this view gets no further events of that
                // gesture.
                return drag != NONE
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = (event.x - lastX).toInt()
                // lastX is left unchanged while the move is under a pixel. This lets fractional
                // moves add up instead of being lost when converted to Int.
                if (drag == NONE || dx == 0) return true
                lastX = event.x
                move(dx)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (drag == INDEX) indexListener?.invoke(index.toInt(), start, end, adapter?.getItemCount() ?: 0, 0)
                else if (drag != NONE) clipListener?.invoke(start, end, drag, 0, drag != BAR)
                drag = NONE
            }
        }
        return true
    }

    private fun move(dx: Int) {
        // This inner width between the handles is the longest zone allowed: a 1080-pixel view with
        // 36-pixel handles allows 1008.
        val maxZone = width - cursorWidth * 2
        when (drag) {
            // Keeps start at least one handle width before end, and the zone no longer than
            // maxZone. For example, with end 500 and start 400, a dx of 100 stops start at 464.
            START -> start = (start + dx).coerceAtMost(end - cursorWidth).coerceAtLeast(maxOf(0, end - maxZone))
            END -> end = (end + dx).coerceAtLeast(start + cursorWidth).coerceAtMost(minOf(countWidth, start + maxZone))
            BAR -> {
                // Moves both ends by the same clamped distance, so the zone keeps its length and
                // stays on the strip. With start 50, a dx of -80 moves the zone by -50.
                val d = dx.coerceIn(-start, countWidth - end)
                start += d
                end += d
            }
            INDEX -> index = (index + dx).coerceIn(start.toFloat(), end.toFloat())
        }
        invalidate()
        if (drag == INDEX) indexListener?.invoke(index.toInt(), start, end, adapter?.getItemCount() ?: 0, dx)
        else clipListener?.invoke(start, end, drag, dx, drag != BAR)
    }

    private fun target(x: Float): Int {
        if (countWidth <= 0) return NONE
        val playheadX = cursorWidth + index - strip.computeHorizontalScrollOffset()
        return when {
            // The checks run in order, so the playhead wins over the zone body, but only when it
            // lies strictly inside the zone. Its grab range is cursorWidth / 2, rounded down, on
            // each side.
            abs(x - playheadX) <= cursorWidth / 2 && index > start && index < end -> INDEX
            x >= startClipX - cursorWidth && x <= startClipX -> START
            x >= endClipX && x <= endClipX + cursorWidth -> END
            x > startClipX && x < endClipX -> BAR
            else -> NONE
        }
    }

    private class Items(private val zone: ZoneAdapter) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = zone.getItemCount()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(zone.getLayoutId(viewType), parent, false)
            // countWidth only matches the strip's real length when computeCountWidth is given this
            // same item width and count.
            view.layoutParams = RecyclerView.LayoutParams(zone.getItemWidth(), ViewGroup.LayoutParams.MATCH_PARENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            zone.convert(holder.itemView, position, holder.itemViewType)
    }

    private companion object {
        const val NONE = 0
        const val START = 1
        const val END = 2
        const val BAR = 3
        const val INDEX = 4
    }
}
