/*
 * Runs PlayerActivity through its lifecycle, new intents, back navigation and the media
 * notification. The results are read from the PlayerController singleton and from Robolectric's
 * record of started and stopped services and activities. The notification test sends the real
 * PendingIntents of the service's foreground notification and idles the looper after each one so
 * the broadcast is handled.
 */
package com.valvatec.feature.player.ui

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import base.event.bus.EventBus
import com.player.ui.R
import com.valvatec.feature.player.PlayerHost
import com.valvatec.feature.player.ui.ui.NotificationReceiver
import com.valvatec.feature.player.ui.ui.VideoPlayerService
import lib.feature.player.core.media.control.PlayerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val engine = PlayerController.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun playsItsVideoFollowsTheLifecycleAndPostsBack() {
        // Index 1 selects second.mp4; opening starts playback on a visible surface and starts
        // VideoPlayerService.
        val controller = PlayerHost.open("f1", index = 1)
        val activity = controller.get()
        val title = activity.findViewById<TextView>(R.id.tvVideoTitle)
        assertEquals("second.mp4", title.text)
        assertTrue(engine.isPlaying && engine.surfaceVisible)
        assertEquals(VideoPlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        controller.pause()
        assertFalse(engine.isPlaying)
        controller.resume()
        assertTrue(engine.isPlaying)

        // A new intent marked not_recreate keeps the current video even though it asks for index
        // 0; without the flag the activity switches to first.mp4.
        controller.newIntent(PlayerHost.intent("f1", 0).putExtra("not_recreate", true))
        assertEquals("second.mp4", title.text)
        controller.newIntent(PlayerHost.intent("f1", 0))
        assertEquals("first.mp4", title.text)

        val events = mutableListOf<Any>()
        // Back posts its own key on the event bus before the activity finishes, and destroying the
        // activity then closes the engine.
        EventBus.get("player_activity_back").observeForever { events += it }
        activity.onBackPressed()
        PlayerHost.idle()
        assertEquals(listOf<Any>("player_activity_back"), events)
        assertTrue(activity.isFinishing)
        controller.destroy()
        assertTrue(engine.isClosed)
    }

    @Test
    fun withoutParamsNothingPlays() {
        // The flag is cleared first, so the later check shows that an activity with no ui_params
        // starts neither playback nor the service.
        engine.isPlaying = false
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals("", activity.findViewById<TextView>(R.id.tvVideoTitle).text.toString())
        assertFalse(engine.isPlaying)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun notificationButtonsReachThePlayer() {
        PlayerHost.open("f2")
        val service = Robolectric.buildService(VideoPlayerService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        val actions = notification.actions.associate { it.title.toString() to it.actionIntent }
        val clicks = engine.notificationClicks

        // The player is playing after open, so Play/Pause pauses it; Next and Previous then move
        // the index 0 → 1 → 0.
        actions.getValue("Play/Pause").send()
        PlayerHost.idle()
        assertFalse(engine.isPlaying)
        actions.getValue("Next").send()
        PlayerHost.idle()
        assertEquals(1, engine.index)
        actions.getValue("Previous").send()
        PlayerHost.idle()
        assertEquals(0, engine.index)

        // Tapping the notification body counts a click and reopens PlayerActivity with
        // not_recreate set, so the running video is kept.
        notification.contentIntent.send()
        PlayerHost.idle()
        assertEquals(clicks + 1, engine.notificationClicks)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("not_recreate", false))

        // An unknown action is ignored, and the index stays 0.
        NotificationReceiver().onReceive(app, Intent("notify_unknown"))
        assertEquals(0, engine.index)

        // Close ends playback and stops the service.
        actions.getValue("Close").send()
        PlayerHost.idle()
        assertTrue(engine.isClosed)
        assertEquals(VideoPlayerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
