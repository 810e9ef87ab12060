/*
 * Drives ABRepeatView over first.mp4 with a listener whose current position the test controls. It
 * checks the start, end and length labels, the thumbnail strip, the jump back at the end point,
 * the fade of the controls and exit. Touches are dispatched as raw MotionEvents, and time is
 * advanced on the paused main looper.
 */
package com.valvatec.feature.player.ui.controller.views

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.player.ui.R
import com.valvatec.feature.player.PlayerHost
import lib.feature.player.core.media.control.PlayerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ABRepeatViewTest {
    private val engine = PlayerController.getInstance()

    /**
     * Sends down at fromX, then move and up at toX, all with the same timestamp and at y 20.
     */
    private fun drag(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX).forEach { (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 20f, 0))
        }
    }

    @Test
    fun repeatsBetweenTheChosenPointsWithinTheLimit() {
        val activity = PlayerHost.open("f13").get()
        // Supplies a frame at time 0 so the strip's first thumbnail has a bitmap to show.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/Movies/first.mp4", 0L, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val view = ABRepeatView(activity)
        activity.setContentView(view)
        PlayerHost.idle()
        var position = 10_000L
        var exited = false
        view.setSessionTag("f13")
        view.enterRepeat(object : ABRepeatView.RepeatListener {
            override fun getCurrPosition() = position
            override fun onExit() {
                exited = true
            }
        })
        PlayerHost.idle()
        val start = view.findViewById<TextView>(R.id.tvStartTime)
        val end = view.findViewById<TextView>(R.id.tvEndTime)
        val length = view.findViewById<TextView>(R.id.tvSelectDuration)
        // Entering at 10 000 ms selects a one-minute window from 0:10 to 1:10 and seeks the engine
        // to its start.
        assertEquals("0:10" to "1:10", start.text to end.text)
        assertEquals("1 min 0 s", length.text)
        assertEquals(10_000L, engine.position)

        val strip = view.findViewById<VideoCliperView>(R.id.videoClipView)
        val first = (strip.getChildAt(0) as android.view.ViewGroup).getChildAt(0)
        assertEquals("0", first.findViewById<TextView>(R.id.textView).text)
        assertTrue(first.findViewById<ImageView>(R.id.imageView).drawable is BitmapDrawable)

        engine.position = 0
        // Dragging the end handle from its centre far past the right edge stops it at the inner
        // width, the strip width minus both cursors. The window then grows to 3 min, not to the
        // end of the 10 min video, and the drag seeks back to the start point.
        drag(strip, strip.endClipX + strip.cursorWidth / 2, strip.endClipX + 1000)
        val inner = strip.width - strip.cursorWidth * 2
        assertEquals(inner.toFloat(), strip.endClipX - strip.startClipX)
        assertEquals("0:10", start.text)
        assertEquals("3 min 0 s", length.text)
        assertEquals(10_000L, engine.position)

        // 500 ms before the end point, a progress tick seeks back to the start point.
        position = strip.endDuration - 500
        engine.position = 0
        view.onProgressTick()
        assertEquals(strip.startDuration, engine.position)

        // The controls fade out within 5.4 s, and a click fades them back in within 0.4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5400))
        assertEquals(0f, view.alpha)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(1f, view.alpha)

        // Closing hides the view, calls onExit and pauses playback.
        view.findViewById<View>(R.id.ivAbRepeatClose).performClick()
        assertEquals(View.GONE, view.visibility)
        assertTrue(exited)
        assertFalse(engine.isPlaying)
    }
}
