package com.valvatec.feature.ad.mediator.publish

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Stand-in for the ad SDK's native ad container (the SDK isn't here): the ad shown in it reports its actions here. */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var listener: OnAdActionListener? = null

    interface OnAdActionListener {
        fun onAdAction(closed: Boolean)
    }

    fun setOnAdActionListener(listener: OnAdActionListener) {
        this.listener = listener
    }

    /** The ad was clicked, or closed by its close view. */
    internal fun adAction(closed: Boolean) {
        listener?.onAdAction(closed)
    }
}
