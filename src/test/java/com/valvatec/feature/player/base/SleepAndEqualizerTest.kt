/*
 * Drives the sleep timer and equalizer dialogs on a PlayerActivity opened through PlayerHost, then
 * checks the effects on SleepTimer, PlayerController, EqualizerPresenter and the "equalizer"
 * preferences. The sleep tests cancel any running timer first, because their assertions read
 * SleepTimer's static state. Timer expiry is checked by advancing the paused main looper's clock
 * rather than by waiting.
 */
package com.valvatec.feature.player.base

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valvatec.feature.player.PlayerHost
import com.valvatec.feature.player.PlayerHost.clickItem
import com.valvatec.feature.player.base.equalizer.EqualizerAdapter
import com.valvatec.feature.player.base.equalizer.EqualizerDialog
import com.valvatec.feature.player.base.sleep.SleepCustomDialog
import com.valvatec.feature.player.base.sleep.SleepDialog
import com.valvatec.feature.player.base.widget.WheelView
import com.valvatec.feature.player.ui.ui.dialog.VideoSettingDialog
import common.EqualizerPresenter
import common.SleepTimer
import core.Analytics
import lib.feature.player.core.media.control.PlayerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepAndEqualizerTest {
    /**
     * The engine whose isClosed flag shows whether the sleep timer's expiry reached playback.
     */
    private val engine = PlayerController.getInstance()

    @Test
    fun sleepDialogSetsPresetsCustomTimesAndOff() {
        val activity = PlayerHost.open("f5").get()
        SleepTimer.cancel()
        val picked = mutableListOf<Pair<Long, Boolean>>()
        // The callback records each pick as (milliseconds, whether it came from the custom
        // picker); the fourth argument, the end-of-track time source, is null here.
        val sleep = SleepDialog(activity, null, true, null) { ms, custom -> picked += ms to custom }
        sleep.show()
        val off = sleep.findViewById<TextView>(R.id.tvTurnOff)
        // With no timer running, the Turn off row is drawn in the primary colour, marking it as
        // the current choice.
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), off.currentTextColor)
        // With no end-of-track source this row does nothing: the dialog stays open and no timer
        // starts.
        sleep.findViewById<View>(R.id.tvToEnd).performClick()
        assertTrue(sleep.isShowing && !SleepTimer.isRunning())
        sleep.findViewById<View>(R.id.tvMin30).performClick()
        // The 30 min preset gives 30 × 60 000 = 1 800 000 ms; choosing it also shows a toast and
        // closes the dialog.
        assertEquals(1_800_000L, SleepTimer.instance.remainingTime())
        assertEquals("Sleep timer is set", ShadowToast.getTextOfLatestToast())
        assertFalse(sleep.isShowing)

        sleep.show()
        sleep.findViewById<View>(R.id.tvCustom).performClick()
        val custom = ShadowDialog.getLatestDialog() as SleepCustomDialog
        // The hour wheel offers 00 to 03, and the minute wheel opens on 05.
        assertEquals(listOf("00", "01", "02", "03"), custom.hourList)
        assertEquals("05", custom.minList[custom.findViewById<WheelView>(R.id.wvMin).getSelectedIndex()])
        // Hour index 2 is "02", or 7 200 000 ms, so the minute at index 6 supplies the remaining 1
        // 800 000 of 9 000 000 ms (2 h 30 min).
        custom.findViewById<WheelView>(R.id.wvHour).setSelection(2)
        custom.findViewById<WheelView>(R.id.wvMin).setSelection(6)
        custom.findViewById<View>(R.id.tvConfim).performClick()
        assertEquals(9_000_000L, SleepTimer.instance.remainingTime())
        // Preset picks report false and custom picks report true, in the order they were made.
        assertEquals(listOf(1_800_000L to false, 9_000_000L to true), picked)

        sleep.show()
        // Turn off stops the timer and reports 0 with the custom flag false.
        off.performClick()
        assertFalse(SleepTimer.isRunning())
        assertEquals(0L to false, picked.last())
    }

    @Test
    fun untilTheEndOfTheTrackSetsTheTimeLeft() {
        val activity = PlayerHost.open("f5c").get()
        SleepTimer.cancel()
        val picked = mutableListOf<Pair<Long, Boolean>>()
        // Here the end-of-track source returns 125 000 ms, and the row uses that value as the
        // timer length.
        val sleep = SleepDialog(activity, null, true, { 125_000L }) { ms, custom -> picked += ms to custom }
        sleep.show()
        sleep.findViewById<View>(R.id.tvToEnd).performClick()
        assertEquals(125_000L, SleepTimer.instance.remainingTime())
        assertEquals(listOf(125_000L to false), picked)
        assertFalse(sleep.isShowing)
    }

    @Test
    fun customTimeFromThePanelStartsOnceAndRunsOutOnTheClock() {
        val activity = PlayerHost.open("f5b").get()
        SleepTimer.cancel()
        var set = 0
        // The settings panel opens the same custom picker; its listener counts how often a timer
        // is reported as set.
        val panel = VideoSettingDialog(activity).apply {
            setTag("f5b")
            videoSettingListener = object : VideoSettingDialog.VideoSettingListener {
                override fun onSleepTimerSet() { set++ }
                override fun onActionClick(v: View) {}
                override fun onCollectionClick(v: View) {}
                override fun onAudioTrackClick(v: View) {}
                override fun onLoopModeClick(v: View) {}
            }
        }
        panel.show()
        panel.findViewById<View>(com.player.ui.R.id.rbCustom).performClick()
        val custom = ShadowDialog.getLatestDialog() as SleepCustomDialog
        // With minute index 0 and the hour wheel left as opened, confirming is refused: the picker
        // stays open and no timer starts.
        custom.findViewById<WheelView>(R.id.wvMin).setSelection(0)
        custom.findViewById<View>(R.id.tvConfim).performClick()
        assertTrue(custom.isShowing && !SleepTimer.isRunning())

        val toasts = ShadowToast.shownToastCount()
        // Minute index 3 gives 900 000 ms (15 min); the single confirm shows exactly one toast and
        // reports once to the panel.
        custom.findViewById<WheelView>(R.id.wvMin).setSelection(3)
        custom.findViewById<View>(R.id.tvConfim).performClick()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(1, set)
        assertEquals(900_000L, SleepTimer.instance.remainingTime())

        // The flag is reset so only the timer's own close can set it: nothing happens after 14 of
        // the 15 minutes, and at 15 the engine closes and the timer stops.
        engine.isClosed = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertFalse(engine.isClosed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(engine.isClosed && !SleepTimer.isRunning())
    }

    @Test
    fun equalizerAppliesItsChoicesAndKeepsThem() {
        val activity = PlayerHost.open("f6").get()
        // Preference keys are one-based per band: "slide1" holds band 0's level and "slide2" holds
        // band 1's.
        val prefs = activity.getSharedPreferences("equalizer", 0)
        prefs.edit().putInt("slide1", 300).apply()
        val presenter = EqualizerPresenter.getInstance()
        presenter.bind()
        // The device's band range; Robolectric's equalizer reports none (and no presets).
        presenter.equalizer!!.setParameter(Equalizer.PARAM_LEVEL_RANGE, AudioEffect.shortToByteArray(-1500) + AudioEffect.shortToByteArray(1500))
        // Showing the dialog applies the saved level 300 to band 0, and disableView stays visible
        // while the equalizer is off.
        val dialog = EqualizerDialog(activity)
        dialog.show()
        PlayerHost.idle()
        assertEquals(300, presenter.equalizer!!.getBandLevel(0).toInt())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.disableView).visibility)

        // Turning the switch on saves "enabled", enables the effect, labels it On and removes the
        // cover view.
        dialog.findViewById<SwitchCompat>(R.id.switchEqualizer).performClick()
        assertTrue(prefs.getBoolean("enabled", false) && presenter.equalizer!!.enabled)
        assertEquals("On", dialog.findViewById<TextView>(R.id.tvSwitch).text)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.disableView).visibility)

        // Band seek bars span the level range, 1500 − (−1500) = 3000, so progress 3000 maps back
        // to level 3000 − 1500 = 1500, which is both applied and saved.
        val band = (dialog.findViewById<RecyclerView>(R.id.rvEqualizer).findViewHolderForAdapterPosition(1) as EqualizerAdapter.Holder).seekBar
        assertEquals(3000, band.max)
        drag(band, band.max)
        assertEquals(1500, presenter.equalizer!!.getBandLevel(1).toInt())
        assertEquals(1500, prefs.getInt("slide2", 0))
        // Band 0 is zeroed by hand so that picking style 0 can be seen to reapply the saved custom
        // level 300 and record the style as Custom.
        presenter.equalizer!!.setBandLevel(0, 0)
        dialog.findViewById<RecyclerView>(R.id.rvStyle).clickItem(0)
        assertEquals(300, presenter.equalizer!!.getBandLevel(0).toInt())
        assertEquals("Custom", prefs.getString("style_name", ""))

        // Bass boost and virtualizer strengths are saved as their seek bar progress.
        drag(dialog.findViewById(R.id.seekBarBassBooster), 600)
        drag(dialog.findViewById(R.id.seekVirtualizer), 300)
        assertEquals(600, prefs.getInt("bbslider", 0))
        assertEquals(300, prefs.getInt("virslider", 0))

        // Item 2 of the reverb popup is Medium room; it is shown, saved as index 2 and applied as
        // an enabled preset 2.
        dialog.findViewById<View>(R.id.llSpinner).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow.performItemClick(2)
        assertEquals("Medium room", dialog.findViewById<TextView>(R.id.tvSpinner).text)
        assertEquals(2, prefs.getInt("selected_reverb", 0))
        assertEquals(2, presenter.presetReverb!!.preset.toInt())
        assertTrue(presenter.presetReverb!!.enabled)

        // Dismissing the dialog logs the equalizer_count() analytics event.
        dialog.dismiss()
        assertTrue(Analytics.events.contains("equalizer_count()"))

        // A new dialog reads the saved bass, reverb and switch state back.
        val again = EqualizerDialog(activity)
        again.show()
        assertEquals(600, again.findViewById<SeekBar>(R.id.seekBarBassBooster).progress)
        assertEquals("Medium room", again.findViewById<TextView>(R.id.tvSpinner).text)
        assertEquals("On", again.findViewById<TextView>(R.id.tvSwitch).text)
    }

    /**
     * Wraps the progress change in start and stop tracking calls, so handlers that act when
     * tracking stops run as they would after a real drag.
     */
    private fun drag(bar: SeekBar, progress: Int) {
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onStopTrackingTouch(bar)
    }
}
