/*
 * Checks FullAdActivity, a full-screen page showing a NativeAd inside a NativeAdView with a
 * countdown and a close button. The activity is started the way the app would, through
 * FullAdActivity.start from the application context, and the intent it fires is captured and used
 * to build the activity. While the countdown runs, back is ignored; when it ends, the countdown
 * text hides and close appears. Clicking close, tapping the ad's call to action, or pressing back
 * after the countdown finishes the activity, and destroying it removes one child from the ad view.
 */
package com.valvatec.feature.ad.mediator.adapter.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valvatec.feature.ad.mediator.adapter.R
import com.valvatec.feature.ad.mediator.publish.NativeAdView
import lib.privacy.ad.mediator.base.format.nativead.NativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FullAdActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds and sets up the activity from the intent captured by startedBy, so it sees the same
     * extras the app would send.
     */
    private fun open(ad: NativeAd) = Robolectric.buildActivity(FullAdActivity::class.java, startedBy(ad)).setup()

    private fun startedBy(ad: NativeAd): Intent {
        FullAdActivity.start(app, ad)
        // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which the captured
        // intent must carry.
        return shadowOf(app).nextStartedActivity.also { assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) }
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun countsDownWithBackBlockedThenCloseFinishesAndTheAdIsDestroyed() {
        val screen = open(NativeAd("Summer sale", "Shop now"))
        val activity = screen.get()
        val countdown = activity.findViewById<TextView>(R.id.ad_close_time)
        val close = activity.findViewById<View>(R.id.ad_close)
        val adView = activity.findViewById<NativeAdView>(R.id.nativeAdView)
        assertEquals("Summer sale", (ad(adView).getChildAt(0) as TextView).text.toString())

        after(400)
        // At 400 ms the countdown shows 3 and close is hidden; at 1400 ms it shows 2.
        assertEquals("3", countdown.text.toString())
        assertEquals(View.GONE, close.visibility)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        after(1000)
        assertEquals("2", countdown.text.toString())

        // By 3400 ms the countdown has ended, so its text hides and close shows.
        after(2000)
        assertEquals(View.GONE, countdown.visibility)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(activity.isFinishing)

        val shown = adView.childCount
        screen.pause().stop().destroy()
        // Destroying the activity takes one child view out of the ad view.
        assertEquals(shown - 1, adView.childCount)
    }

    @Test
    fun anyAdActionFinishesAndBackWorksOnceTheCountdownIsOver() {
        val clicked = open(NativeAd("Summer sale", "Shop now")).get()
        ad(clicked.findViewById(R.id.nativeAdView)).getChildAt(1).performClick()
        assertTrue(clicked.isFinishing)

        val waited = open(NativeAd("Travel deals", "Book")).get()
        // 3500 ms is past the countdown, so back now finishes the activity.
        after(3500)
        waited.onBackPressed()
        assertTrue(waited.isFinishing)
    }

    /** The ad's own views: its title, then its call to action. */
    private fun ad(adView: NativeAdView) = adView.getChildAt(0) as ViewGroup
}
