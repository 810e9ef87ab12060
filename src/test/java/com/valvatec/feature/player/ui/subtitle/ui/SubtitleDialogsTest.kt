/*
 * Exercises the subtitle dialogs, the subtitle loading animation and the audio track dialog
 * against a PlayerActivity, checking both the dialogs' views and the values they push into the
 * PlayerController singleton. Dialogs opened from another dialog are fetched with
 * ShadowDialog.getLatestDialog, and list rows are clicked through PlayerHost.clickItem. Offset
 * buttons are driven with raw touch events, since holding them repeats. Timed behaviour is checked
 * by advancing or stepping the paused main looper.
 */
package com.valvatec.feature.player.ui.subtitle.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.player.ui.R
import com.valvatec.feature.player.PlayerHost
import com.valvatec.feature.player.PlayerHost.clickItem
import com.valvatec.feature.player.ui.controller.views.VideoTrackAdapter
import com.valvatec.feature.player.ui.model.SubtitleCustomization
import com.valvatec.feature.player.ui.ui.adapter.SubtitleColorAdapter
import com.valvatec.feature.player.ui.ui.dialog.FileSelectorDialog
import com.valvatec.feature.player.ui.ui.dialog.SubtitleTranslateDialog
import com.valvatec.feature.player.ui.ui.dialog.SubtitleTranslateHelpDialog
import common.OnVideoTrackListener
import common.VideoTrack
import lib.feature.player.core.media.control.PlayerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SubtitleDialogsTest {
    /**
     * TemporaryFolder gives each test a fresh directory for the video and subtitle files.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val engine = PlayerController.getInstance()

    /**
     * Dispatches one touch event at (5, 5), with both timestamps set to now.
     */
    private fun press(view: View, action: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5f, 5f, 0))

    private fun tap(view: View) {
        press(view, MotionEvent.ACTION_DOWN)
        press(view, MotionEvent.ACTION_UP)
    }

    @Test
    fun subtitleSettingsOpenClearSyncAndOpenTheOtherDialogs() {
        val dir = folder.newFolder("Movies")
        // The folder holds the video, two subtitle files and an unrelated text file, and the video
        // list points at this folder, so second.mp4's subtitle is second.srt with a 1500 ms
        // offset.
        listOf("second.mp4", "second.srt", "other.ass", "notes.txt").forEach { File(dir, it).writeText("x") }
        val host = PlayerHost.intent("f9", 1, PlayerHost.videos(dir.path))
        val activity = Robolectric.buildActivity(com.valvatec.feature.player.ui.PlayerActivity::class.java, host).setup().get()
        val offsets = mutableListOf<Long>()
        val dialog = SubtitleSettingDialog(activity, null, { offsets += it }, null, true, "f9")
        dialog.show()
        val name = dialog.findViewById<TextView>(R.id.tvCurSubtitleName)
        val sync = dialog.findViewById<TextView>(R.id.tvSyncTime)
        assertEquals("second.srt", name.text)
        assertEquals("1.5s", sync.text)

        // Each tap steps the offset by 100 ms and reports it: 1500 + 100 = 1600, then 1500, then
        // 1400, and the last value also reaches the engine.
        tap(dialog.findViewById(R.id.pvPlus))
        tap(dialog.findViewById(R.id.pvSub))
        tap(dialog.findViewById(R.id.pvSub))
        assertEquals("1.4s", sync.text)
        assertEquals(listOf(1600L, 1500L, 1400L), offsets)
        assertEquals(1400L, engine.subtitleOffset)

        // Removing the subtitle clears the engine path and offset and swaps the customise entry
        // for the online one.
        dialog.findViewById<View>(R.id.ivClose).performClick()
        assertEquals("No subtitle", name.text)
        assertEquals("0.0s", sync.text)
        assertEquals("", engine.subtitlePath)
        assertEquals(View.INVISIBLE, dialog.findViewById<View>(R.id.ivClose).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tvCustomization).visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tvOnLineSubtitle).visibility)

        // The file picker lists ".." followed by other.ass and second.srt, leaving out the mp4 and
        // the .txt file; clicking row 1 loads other.ass.
        dialog.findViewById<View>(R.id.tvOpenFile).performClick()
        val files = ShadowDialog.getLatestDialog() as FileSelectorDialog
        val list = files.findViewById<RecyclerView>(R.id.recyclerView)
        PlayerHost.idle()
        val rows = (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text }
        assertEquals(listOf("..", "other.ass", "second.srt"), rows)
        list.clickItem(1)
        assertEquals(File(dir, "other.ass").path, engine.subtitlePath)

        // Reshows the settings dialog, clicks one entry, checks that the settings dialog closed,
        // and returns the dialog that entry opened.
        fun open(id: Int): Any {
            dialog.show()
            dialog.findViewById<View>(id).performClick()
            assertFalse(dialog.isShowing)
            return ShadowDialog.getLatestDialog()
        }
        assertTrue(open(R.id.tvCustomization) is SubtitleCustomizationDialog)
        assertTrue(open(R.id.tvOnLineSubtitle) is SubtitleOnlineDialog)
        // Opening the translate dialog clears a language that was already set, and picking row 2
        // sets "fr" again.
        engine.translateLanguage = "fr"
        val translate = open(R.id.translateCl) as SubtitleTranslateDialog
        assertEquals(null, engine.translateLanguage)
        translate.findViewById<RecyclerView>(R.id.recyclerView).clickItem(2)
        assertEquals("fr", engine.translateLanguage)
        // Confirming the help dialog reopens the settings dialog, where translateNewIv is now
        // hidden.
        val help = open(R.id.translateQuestionMarkIv) as SubtitleTranslateHelpDialog
        help.findViewById<View>(R.id.tvPositive).performClick()
        PlayerHost.idle()
        val again = ShadowDialog.getLatestDialog() as SubtitleSettingDialog
        assertEquals(View.GONE, again.findViewById<View>(R.id.translateNewIv).visibility)
    }

    @Test
    fun subtitleSettingsDoNotStayOpenWithNothingPlaying() {
        // With an empty playlist and no ui_params, showing the settings dialog dismisses it at
        // once.
        engine.playlist = emptyList()
        val activity = Robolectric.buildActivity(com.valvatec.feature.player.ui.PlayerActivity::class.java).setup().get()
        val dialog = SubtitleSettingDialog(activity, null, null, null, true, "f9c")
        dialog.show()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun onlineSearchSetsThePickedSubtitle() {
        val activity = PlayerHost.open("f9b", 0).get()
        // Two of the three saved files share first.mp4's base name; after the search, row 1 is
        // first.fr.srt, which becomes the subtitle.
        val kept = File(activity.filesDir, "subtitles").apply { mkdirs() }
        listOf("first.en.srt", "first.fr.srt", "other.srt").forEach { File(kept, it).writeText("x") }
        val dialog = SubtitleOnlineDialog(activity, false, "f9b")
        dialog.show()
        dialog.findViewById<View>(R.id.tvSearch).performClick()
        dialog.findViewById<RecyclerView>(R.id.recyclerView).clickItem(1)
        assertEquals(File(kept, "first.fr.srt").path, engine.subtitlePath)
    }

    @Test
    fun subtitleStyleReachesThePresenterAndTheListener() {
        val activity = PlayerHost.open("f10").get()
        val styles = mutableListOf<SubtitleCustomization>()
        val dialog = SubtitleCustomizationDialog(activity, null, true, { styles += it }, "f10")
        dialog.show()
        // Swatch 2's colour, 0xFFFF3B30, reaches both the listener and the engine, and only that
        // swatch is marked selected.
        dialog.findViewById<RecyclerView>(R.id.recyclerView).clickItem(2)
        assertEquals(0xFFFF3B30.toInt(), styles.last().color)
        assertEquals(0xFFFF3B30.toInt(), engine.subtitleColor)
        val swatches = (dialog.findViewById<RecyclerView>(R.id.recyclerView).adapter as SubtitleColorAdapter).data
        assertEquals(listOf(2), swatches.indices.filter { swatches[it].select })

        // The seek bar maps progress 100 to size 50 and progress 14 to size 20.
        val size = dialog.findViewById<SeekBar>(R.id.seekBar)
        size.progress = 100
        assertEquals(50, engine.subtitleSize)
        size.progress = 14
        assertEquals(20, styles.last().textSize)

        // Opening the dialog again keeps the size.
        val again = SubtitleCustomizationDialog(activity, null, true, null, "f10")
        again.show()
        assertEquals(14, again.findViewById<SeekBar>(R.id.seekBar).progress)
        assertEquals(20, engine.subtitleSize)
        assertTrue((again.findViewById<RecyclerView>(R.id.recyclerView).adapter as SubtitleColorAdapter).data[2].select)
    }

    @Test
    fun loadingViewLoopsThenDrawsProgressWithEachCallbackOnceThenLoops() {
        val view = SubtitleLoadingView(PlayerHost.open("f11").get())
        var started = 0
        var ended = 0
        view.onFinishStartAnimatorListener = { started++ }
        view.onFinishEndAnimatorListener = { ended++ }
        // Going from loop to progress fires the start callback at once; the end callback follows
        // within 1.3 s, when the progress run finishes.
        view.setState(SubtitleLoadingView.STATE_LOOP)
        view.setState(SubtitleLoadingView.STATE_PROGRESS)
        assertEquals(1 to 0, started to ended)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertEquals(1 to 1, started to ended)
        // The interrupted loop starts nothing more.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(1 to 1, started to ended)
        // Returning to the loop fires neither callback.
        view.setState(SubtitleLoadingView.STATE_LOOP)
        assertEquals(1 to 1, started to ended)
    }

    @Test
    fun loadingViewStopsLoopingWhenDetachedAndLoopsAgainWhenAttached() {
        val activity = PlayerHost.open("f11b").get()
        val view = SubtitleLoadingView(activity)
        activity.setContentView(view)
        // After detaching, 300 steps run without a redraw, so the loop has stopped; once the view
        // is attached again, it invalidates within 10 steps.
        view.setState(SubtitleLoadingView.STATE_LOOP)
        activity.setContentView(View(activity))
        shadowOf(view).clearWasInvalidated()
        tasks(300)
        assertFalse(shadowOf(view).wasInvalidated())

        activity.setContentView(view)
        tasks(10)
        shadowOf(view).clearWasInvalidated()
        tasks(10)
        assertTrue(shadowOf(view).wasInvalidated())
        activity.setContentView(View(activity))
    }

    /** Runs the main thread's next [count] tasks, a frame at a time: a running loop never lets it idle. */
    private fun tasks(count: Int) = repeat(count) { shadowOf(android.os.Looper.getMainLooper()).runOneTask() }

    @Test
    fun eachAudioTrackListKeepsItsOwnTracks() {
        // Building a second adapter leaves the first with its own two tracks.
        val first = VideoTrackAdapter(listOf(VideoTrack("1", "English"), VideoTrack("2", "French")))
        VideoTrackAdapter(listOf(VideoTrack("3", "German")))
        assertEquals(2, first.itemCount)
    }

    @Test
    fun audioTrackPickAndSyncOffset() {
        val activity = PlayerHost.open("f12").get()
        val tracks = listOf(VideoTrack("1", "English", true), VideoTrack("2", "French"), VideoTrack("-1", ""))
        val picked = mutableListOf<String>()
        val offsets = mutableListOf<Long>()
        val dialog = AudioTrackDialog(tracks, activity, { picked += it.id }, { offsets += it })
        dialog.show()
        val plus = dialog.findViewById<View>(R.id.pvPlus)
        // A tap adds 100 ms; holding for 750 ms gives two more reports, 200 and then 600, and the
        // label ends at 0.6s.
        tap(plus)
        press(plus, MotionEvent.ACTION_DOWN)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
        press(plus, MotionEvent.ACTION_UP)
        assertEquals("0.6s", dialog.findViewById<TextView>(R.id.tvSyncTime).text)
        assertEquals(listOf(100L, 200L, 600L), offsets)

        // Picking row 1 reports id 2, moves the selected flag onto that track and closes the
        // dialog.
        dialog.findViewById<RecyclerView>(R.id.video_track_list).clickItem(1)
        assertEquals(listOf("2"), picked)
        assertEquals(listOf(false, true, false), tracks.map { it.selected })
        assertFalse(dialog.isShowing)

        // The adapter alone, in a plain list, also reports picks and moves the selection.
        val list = RecyclerView(activity).apply { layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity) }
        var chosen: Pair<String, Boolean>? = null
        list.adapter = VideoTrackAdapter(tracks).apply {
            setOnVideoTrackListener(object : OnVideoTrackListener {
                override fun onVideoTrackSelected(track: VideoTrack, isFirst: Boolean) {
                    chosen = track.id to isFirst
                }
            })
        }
        activity.setContentView(list)
        list.clickItem(2)
        // Row 2 reports false for isFirst, and its empty name is shown as "-" after the one-based
        // track number.
        assertEquals("-1" to false, chosen)
        assertEquals("Audio track 3: -", (list.findViewHolderForAdapterPosition(2)!!.itemView as TextView).text.toString())
        assertEquals(listOf(false, false, true), tracks.map { it.selected })
    }
}
