/*
 * Starts MainActivity under Robolectric and reaches screens through its navigation graph, finding
 * the shown fragment and the dialogs it hosts, reading texts and tapping views. Each step runs the
 * paused main looper, so posted work is done before the next assertion. The companion resets
 * static fakes between tests and polls for results that come from background threads.
 */
package com.valvatec.page.wheel

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.valvatec.R
import com.valvatec.page.activity.MainActivity
import core.kit.time.TimeService
import e.l.l.TaskRepository
import lib.app.ads.InterstitialAdManager
import lib.shared.framework.remote.config.ConfigCenter
import lib.shared.invite.InviteRepository
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Opens the app's screens as a user reaches them, and waits for their work. */
class WheelKit {
    /**
     * setup() takes the activity through create, start and resume, so it is ready as soon as the
     * kit is built.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val nav get() = Navigation.findNavController(activity, R.id.nav_host_fragment)

    /** The screen shown by the graph. */
    val page: Fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment!!

    fun open(destination: Int): Fragment {
        nav.navigate(destination)
        idle()
        return page
    }

    /**
     * Dialogs are looked up in the shown page's child fragment manager; the result is null when
     * none has that tag.
     */
    fun dialog(tag: String) = page.childFragmentManager.findFragmentByTag(tag) as DialogFragment?

    fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    fun click(root: View, id: Int) {
        advance(600) // past the screens' double-tap guard
        root.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * With no active network info, the app sees itself as offline.
     */
    fun offline() = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(null)

    companion object {
        /** Forgets what earlier tests gave the servers and the ad SDK. */
        fun reset() {
            ConfigCenter.update("{}")
            TimeService.answer(null)
            InviteRepository.answer(null)
            TaskRepository.answer(null)
            listOf("lucky_spin_interstitial", "lucky_spin_rewardvideo").forEach { InterstitialAdManager.release(it) }
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /** Runs the main thread, and its clock, until [done] holds, while background work finishes. */
        fun waitUntil(done: () -> Boolean) {
            // Runs up to 250 rounds. Each round moves the looper's clock 50 ms (12.5 s in all) and
            // sleeps 20 ms of real time for other threads; after the last round the test fails.
            repeat(250) {
                advance(50)
                if (done()) return
                Thread.sleep(20)
            }
            fail("timed out")
        }
    }
}
