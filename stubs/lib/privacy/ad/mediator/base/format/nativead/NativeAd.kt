package lib.privacy.ad.mediator.base.format.nativead

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.valvatec.R
import com.valvatec.feature.ad.mediator.publish.NativeAdView

/**
 * Stand-in for the ad SDK's native ad (the SDK and its ad network aren't here): an ad with a title
 * and a call to action, shown as plain views. A tap on the call to action is an ad action; a tap on
 * the container's ad_close view closes the ad.
 */
class NativeAd(private val title: String, private val callToAction: String) {
    private var content: View? = null

    fun show(activity: Activity, view: NativeAdView) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(0x26, 0x32, 0x38))
            addView(TextView(activity).apply { text = title; textSize = 24f; setTextColor(Color.WHITE) })
            addView(Button(activity).apply { text = callToAction; setOnClickListener { view.adAction(false) } })
        }
        view.addView(box, 0, FrameLayout.LayoutParams(-1, -1))
        view.findViewById<View>(R.id.ad_close)?.setOnClickListener { view.adAction(true) }
        content = box
    }

    /** Takes the ad off the screen it was shown on. */
    fun destroy() {
        content?.let { (it.parent as? NativeAdView)?.removeView(it) }
        content = null
    }
}
