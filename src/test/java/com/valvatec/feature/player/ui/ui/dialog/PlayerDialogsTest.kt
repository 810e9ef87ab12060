/*
 * Drives the player's dialogs inside a Robolectric host activity and checks what each tap changes
 * on the shared player engine, the presenter, the decoder and sleep-timer settings, and the
 * listener callbacks. Each test opens the host under its own tag and gives the same tag to the
 * dialog, so PlayerPresenter.getInstance with that tag reaches the presenter the dialog acts on.
 * The engine and the service locator are process-wide. Tests therefore set every engine field they
 * read before using it, and put back in finally blocks any switch they turn off.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.view.View
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lib.core.common.service.ServiceLocator
import com.player.ui.R
import com.valvatec.feature.player.PlayerHost
import com.valvatec.feature.player.PlayerHost.clickItem
import com.valvatec.feature.player.base.sleep.SleepCustomDialog
import com.valvatec.feature.player.ui.ui.adapter.VideoListAdapter
import com.valvatec.feature.player.ui.ui.adapter.VideoSettingAdapter
import common.CastManager
import common.DecoderSettings
import common.PlayerFeatureConfig
import common.SleepTimer
import lib.feature.player.core.media.control.PlayerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import shared.MoreMenuController
import shared.RateItem
import z1.DownloadService
import z1.PlayerPresenter

@RunWith(RobolectricTestRunner::class)
class PlayerDialogsTest {
    /**
     * One engine instance serves every test, so a value left by one test is seen by the next
     * unless it is set again.
     */
    private val engine = PlayerController.getInstance()

    @Test
    fun rateDialogSetsThePickedSpeedOnlyWhenSpeedCanChange() {
        val activity = PlayerHost.open("f3").get()
        // Starting at 1f makes the refused tap visible: the rate must still be 1f afterwards.
        engine.rate = 1f
        val rates = listOf(RateItem(1f), RateItem(1.5f), RateItem(2f))
        var shown = 0f
        val dialog = VideoRateDialog(activity, rates, "f3")
        dialog.setMoreController(object : MoreMenuController {
            override fun onRateChanged(rate: Float) {
                shown = rate
            }
        })
        dialog.show()
        val list = dialog.findViewById<RecyclerView>(R.id.rateRecycle)
        // With speed changes refused, tapping the 1.5x row changes neither the rate nor the
        // dialog's visibility.
        dialog.setIsCanSpeed(false)
        list.clickItem(1)
        assertEquals(1f, engine.rate)
        assertTrue(dialog.isShowing)

        // Once speed changes are allowed, the same tap sets 1.5f on the engine and reports it to
        // the more-menu controller. It also moves the selected flag from the first row to the
        // second and dismisses the dialog.
        dialog.setIsCanSpeed(true)
        list.clickItem(1)
        assertEquals(1.5f, engine.rate)
        assertEquals(1.5f, shown)
        assertTrue(rates[1].isSelected && !rates[0].isSelected)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsPanelItemsAndControlsDoWhatTheySay() {
        val activity = PlayerHost.open("f4").get()
        engine.mirrorMode = false
        engine.nightMode = false
        engine.mirror = false
        // Loop mode 2 is the starting point, and one tap on Loop must move it to 3 on both the
        // presenter and the dialog.
        engine.loopMode = 2
        SleepTimer.cancel()
        val heard = mutableListOf<Int>()
        val dialog = VideoSettingDialog(activity).apply {
            setTag("f4")
            showFavorite = true
            videoSettingListener = object : VideoSettingDialog.VideoSettingListener {
                override fun onSleepTimerSet() { heard += -1 }
                override fun onActionClick(v: View) { heard += v.id }
                override fun onCollectionClick(v: View) { heard += v.id }
                override fun onAudioTrackClick(v: View) { heard += 0 }
                override fun onLoopModeClick(v: View) {}
            }
        }
        dialog.show()
        val grid = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // The grid's titles are read from the adapter and tapped by index, so the order asserted
        // next is also the order the taps rely on.
        val titles = (grid.adapter as VideoSettingAdapter).data.map { it.title }
        assertEquals(listOf("Loop", "Cast", "Favorite", "A-B repeat", "Audio track", "Screenshot", "Share", "Tutorials"), titles)
        fun tap(title: String) = grid.clickItem(titles.indexOf(title))

        tap("Loop")
        assertEquals(3, PlayerPresenter.getInstance("f4").getLoopMode())
        assertEquals(3, dialog.loopMode)
        // Each tap reports through the listener. The audio-track callback adds 0 and the others
        // add the tapped view's id, so the list shows which callback ran for each item.
        listOf("Favorite", "A-B repeat", "Audio track", "Screenshot", "Share", "Tutorials").forEach { tap(it) }
        assertEquals(listOf(R.id.movie_collection, R.id.player_ab_repeat, 0, R.id.player_screenshot, R.id.player_share, R.id.tutorials), heard)

        // Setting progress in code is enough for the brightness listener to pass 200 to the
        // engine.
        dialog.findViewById<SeekBar>(R.id.pbBrightness).progress = 200
        assertEquals(200, engine.brightness)
        // Both switches start off (set above), so one click each must turn night mode and mirror
        // on.
        dialog.findViewById<View>(R.id.switchNightMode).performClick()
        dialog.findViewById<View>(R.id.switchMirrorMode).performClick()
        assertTrue(engine.nightMode && engine.mirror)
        // Picking software decoding stores 1 in the shared decoder settings and on the engine
        // alike.
        dialog.findViewById<RadioButton>(R.id.rbSW).performClick()
        assertEquals(1, DecoderSettings.instance.decoderType)
        assertEquals(1, engine.decoderType)

        // Emptied so that only the sleep-timer callbacks, recorded as -1, are counted below.
        heard.clear()
        dialog.findViewById<View>(R.id.rbMin15).performClick()
        // 15 minutes is 15 × 60 × 1000 = 900000 ms, read straight after the click.
        assertEquals(900_000L, SleepTimer.instance.remainingTime())
        assertEquals("Sleep timer is set", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.rbTurnOff).performClick()
        assertFalse(SleepTimer.isRunning())
        // Both the 15-minute choice and turning the timer off report through onSleepTimerSet,
        // giving two -1 entries.
        assertEquals(listOf(-1, -1), heard)
        // Custom opens a separate SleepCustomDialog and closes the settings panel, which is why
        // the panel is shown again before Cast is tapped.
        dialog.findViewById<View>(R.id.rbCustom).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is SleepCustomDialog)
        assertFalse(dialog.isShowing)

        dialog.show()
        tap("Cast")
        // Cast hands over the host's two videos, compared by file name only, and marks the origin
        // as "video_play". It then switches the presenter into casting and closes the panel.
        assertEquals(listOf("first.mp4", "second.mp4"), CastManager.castList.map { it.path.substringAfterLast('/') })
        assertEquals("video_play", CastManager.castFrom)
        assertTrue(PlayerPresenter.getInstance("f4").isCasting)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsPanelFollowsTheHostsSwitchesAndMirrorMode() {
        val activity = PlayerHost.open("f4b").get()
        // Registering a config replaces the one the panel reads; here sleep timer and share are
        // off while the other features stay on.
        ServiceLocator.register(PlayerFeatureConfig::class.java, object : PlayerFeatureConfig {
            override val isEqualizerEnabled = true
            override val isAbRepeatEnabled = true
            override val isSleepTimerEnabled = false
            override val isShareEnabled = false
            override val isCastEnabled = true
            override val isVideoDecoderEnabled = true
        })
        engine.mirrorMode = true
        try {
            val dialog = VideoSettingDialog(activity).apply { setTag("f4b") }
            dialog.show()
            val grid = dialog.findViewById<RecyclerView>(R.id.recyclerView)
            // With mirror mode on, only Loop and Tutorials remain, even though this config keeps
            // cast and A-B repeat enabled.
            assertEquals(listOf("Loop", "Tutorials"), (grid.adapter as VideoSettingAdapter).data.map { it.title })
            listOf(R.id.llDecoder, R.id.llTimer, R.id.switchMirrorMode).forEach {
                assertEquals(View.GONE, dialog.findViewById<View>(it).visibility)
            }
        } finally {
            // Put back in finally so a failed assertion cannot leave mirror mode on or features
            // off for later tests.
            engine.mirrorMode = false
            ServiceLocator.register(PlayerFeatureConfig::class.java, object : PlayerFeatureConfig {
                override val isEqualizerEnabled = true
                override val isAbRepeatEnabled = true
                override val isSleepTimerEnabled = true
                override val isShareEnabled = true
                override val isCastEnabled = true
                override val isVideoDecoderEnabled = true
            })
        }
    }

    @Test
    fun settingsPanelOffersOnlySoftwareDecodingWithoutAHardwareDecoder() {
        val activity = PlayerHost.open("f4c").get()
        // Without a hardware decoder the panel disables the HW choice and leaves SW selectable;
        // the flag is restored in finally.
        engine.hardwareDecoderAvailable = false
        try {
            val dialog = VideoSettingDialog(activity).apply { setTag("f4c") }
            dialog.show()
            assertFalse(dialog.findViewById<RadioButton>(R.id.rbHW).isEnabled)
            assertTrue(dialog.findViewById<RadioButton>(R.id.rbSW).isEnabled)
        } finally {
            engine.hardwareDecoderAvailable = true
        }
    }

    @Test
    fun decoderDialogSharesTheSettingAndGoesBackToItsParent() {
        val activity = PlayerHost.open("f7").get()
        // Type 2 is shown as the hardware choice, so the dialog must open with rbHW checked.
        DecoderSettings.instance.decoderType = 2
        val parent = VideoSettingDialog(activity).apply { setTag("f7") }
        val dialog = VideoDecoderDialog(activity, parent)
        dialog.show()
        assertTrue(dialog.findViewById<RadioButton>(R.id.rbHW).isChecked)
        dialog.findViewById<RadioButton>(R.id.rbSW).performClick()
        assertEquals(1, DecoderSettings.instance.decoderType)
        assertEquals(1, engine.decoderType)

        // Back closes the decoder dialog and reopens the parent panel, which already shows the
        // software choice made here.
        dialog.findViewById<View>(R.id.ivBack).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(parent.isShowing)
        assertTrue(parent.findViewById<RadioButton>(R.id.rbSW).isChecked)
    }

    @Test
    fun playlistPlaysTheTappedItemAndShowsTheLoopMode() {
        val activity = PlayerHost.open("f8").get()
        // Loop mode 0 is displayed as "Repeat current".
        engine.loopMode = 0
        val dialog = VideoListDialog(activity, true, "f8")
        dialog.show()
        val title = dialog.findViewById<TextView>(R.id.tvTitle)
        val loop = dialog.findViewById<TextView>(R.id.tvLoop)
        assertEquals("Movies", title.text)
        assertEquals("Repeat current", loop.text)

        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Tapping row 1 makes the engine play index 1 and marks that row as playing, both in the
        // adapter and on screen.
        list.clickItem(1)
        assertEquals(1, engine.index)
        assertEquals(1, (list.adapter as VideoListAdapter).currentPlayingPosition)
        assertTrue(list.findViewHolderForAdapterPosition(1)!!.itemView.isSelected)
        // The engine is moved back to 0 while the adapter still marks row 1. Tapping row 1 again
        // then does not start it, so the index stays 0.
        engine.index = 0
        list.clickItem(1)
        assertEquals(0, engine.index)

        // Each click steps the loop mode and its label: Repeat current, then No loop, then Play in
        // order, with an end drawable shown.
        loop.performClick()
        assertEquals("No loop", loop.text)
        loop.performClick()
        assertEquals("Play in order", loop.text)
        assertTrue(loop.compoundDrawables[2] != null)
    }

    @Test
    fun errorPromptRunsOneCallbackByButton() {
        val activity = PlayerHost.open("f14").get()
        val calls = mutableListOf<String>()
        // Two separate prompts, each clicked once, must add exactly one entry apiece: Got it runs
        // the cancel callback and Feedback runs the feedback one.
        PlayErrorDialog(activity, { calls += "cancel" }, { calls += "feedback" }).apply {
            show()
            findViewById<View>(R.id.tvGotIt).performClick()
        }
        // Lets posted work finish before the next prompt opens.
        PlayerHost.idle()
        PlayErrorDialog(activity, { calls += "cancel" }, { calls += "feedback" }).apply {
            show()
            findViewById<View>(R.id.tvFeedback).performClick()
        }
        PlayerHost.idle()
        assertEquals(listOf("cancel", "feedback"), calls)
    }

    @Test
    fun goDownloadPromptCallsTheDownloadService() {
        val activity = PlayerHost.open("f15").get()
        val dialog = GoDownloadDialog(activity)
        dialog.show()
        val positive = dialog.findViewById<TextView>(R.id.tvPositive)
        assertEquals("Go to download", positive.text)
        // This click comes before this test's DownloadService is registered, so it is not counted;
        // the test only goes on if the click does not throw.
        positive.performClick()

        var opened = 0
        ServiceLocator.register(DownloadService::class.java, object : DownloadService {
            override fun onClickDownload() {
                opened++
            }
        })
        // Only the click after registration reaches the service, giving one.
        positive.performClick()
        assertEquals(1, opened)
    }
}
