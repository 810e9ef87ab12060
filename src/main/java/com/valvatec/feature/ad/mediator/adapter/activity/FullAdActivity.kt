/*
 * Shows a stored native ad full screen and can block closing for a countdown. start keeps the ad
 * in a companion field and launches the activity. onCreate reads that field, inflates the ad
 * layout into the content frame and lets the ad render into its NativeAdView, finishing on any ad
 * action. onResume posts one countdown that ticks each second, hiding the close view and ignoring
 * Back until it reaches zero. onDestroy destroys the ad and clears the field, which holds one ad
 * at a time.
 */
package com.valvatec.feature.ad.mediator.adapter.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.valvatec.feature.ad.mediator.adapter.R
import com.valvatec.feature.ad.mediator.publish.NativeAdView
import lib.privacy.ad.mediator.base.config.res.AdLayouts
import lib.privacy.ad.mediator.base.config.settings.AdSettings
import lib.privacy.ad.mediator.base.format.nativead.NativeAd

class FullAdActivity : Activity() {
    /**
     * Back is honoured only while this is true; the countdown clears it until the count runs out.
     */
    private var closeEnabled = true

    /** Set once the close countdown is posted, so a return to the screen doesn't start another. */
    private var countdownStarted = false

    override fun onBackPressed() {
        if (closeEnabled) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)
        // requestWindowFeature has to run before any content is added, so it comes ahead of
        // inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // With no stored ad the screen stays empty and is not finished.
        val ad = sAd ?: return
        val root = findViewById<FrameLayout>(android.R.id.content)
        // The root is passed only for layout params; the view is attached by the next line.
        val content: View? = layoutInflater.inflate(AdLayouts.fullNativeAd, root, false)
        root.addView(content)
        val adView = content?.findViewById<NativeAdView>(R.id.nativeAdView)
        if (content != null) {
            if (adView != null) {
                adView.setOnAdActionListener(object : NativeAdView.OnAdActionListener {
                    // The closed flag is ignored, so every ad action finishes the screen.
                    override fun onAdAction(closed: Boolean) {
                        //广告内部处理关闭
                        finish()
                    }
                })
                ad.show(this, adView)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the shared ad and clears the reference so it is not reused or kept alive after
        // this screen.
        sAd?.destroy()
        sAd = null
    }
    override fun onResume() {
        super.onResume()
        if (!countdownStarted && AdSettings.instance.closeCountdownSeconds() > 0) {
            val tvCountTime = findViewById<TextView>(R.id.ad_close_time)
            if (tvCountTime != null) {
                countdownStarted = true
                // The first tick comes after 400 ms. For 3 seconds it shows "3", "2" and "1" one
                // second apart, and at about 3.4 s the count reaches 0 and closing is allowed
                // again.
                tvCountTime.postDelayed(CloseCountdownRunnable(tvCountTime, this), 400)
            }
        }
    }

    class CloseCountdownRunnable(
        private val tvCountTime: TextView,
        private val fullAdActivity: FullAdActivity
    ) : Runnable {
        override fun run() {
            fullAdActivity.updateCloseCountdown(tvCountTime, AdSettings.instance.closeCountdownSeconds())
        }

    }

    private fun updateCloseCountdown(tvCountTime: TextView, leftCount: Int) {
        // Ends the chain of posted ticks once the activity is going away.
        if (isFinishing || isDestroyed) {
            return
        }
        if (leftCount > 0) {
            closeEnabled = false
            tvCountTime.text = "$leftCount"
            tvCountTime.postDelayed({ updateCloseCountdown(tvCountTime, leftCount - 1) }, 1000)
        } else {
            closeEnabled = true
        }
        // While counting, the close view is hidden and the count shown; at zero they swap.
        setViewVisible(findViewById(R.id.ad_close), closeEnabled)
        setViewVisible(tvCountTime, !closeEnabled)
    }

    private fun setViewVisible(view: View?, visible: Boolean) {
        if (view != null) {
            view.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private var sAd: NativeAd? = null

        @JvmStatic
        fun start(context: Context, ad: NativeAd) {
            sAd = ad
            // NEW_TASK lets callers launch this from a non-activity context.
            context.startActivity(Intent(context, FullAdActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
