/*
 * View helpers: a click listener that drops quick repeat taps, with its aliases, visibility
 * shortcuts, an endless scale pulse and a toggle that hides an activity from screenshots.
 */
package com.valvatec.common

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.view.WindowManager

private const val CLICK_INTERVAL = 500L

/** A click listener that drops a second tap within half a second. */
fun View.onSingleClick(action: (View) -> Unit) {
    // Starting at minus the interval lets the first tap through; each listener keeps its own last
    // time.
    var last = -CLICK_INTERVAL
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Only taps that pass are recorded: taps at 1000 and 1300 ms run once, and one at 1500
        // runs again, since 1500 − 1000 = 500.
        if (now - last >= CLICK_INTERVAL) {
            last = now
            action(it)
        }
    }
}

fun View.setOnClick(action: (View) -> Unit) = onSingleClick(action)
fun View.onClick(action: (View) -> Unit) = onSingleClick(action)
fun View.setOnSafeClick(action: (View) -> Unit) = onSingleClick(action)
fun View.setClickListener(action: (View) -> Unit) = onSingleClick(action)
fun View.setDebouncedClickListener(action: (View) -> Unit) = onSingleClick(action)
fun View.onThrottledClick(action: (View) -> Unit) = onSingleClick(action)

fun View.show() {
    visibility = View.VISIBLE
}

fun View.showView() = show()

fun View.hide() {
    visibility = View.GONE
}

/** An endless 1 → 1.15 → 1 scale pulse that draws the eye to a button. */
fun View.startPulse(): ValueAnimator =
    ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat("scaleX", 1f, 1.15f, 1f),
        PropertyValuesHolder.ofFloat("scaleY", 1f, 1.15f, 1f),
    ).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        // The animator is started and returned so the caller can cancel it; it repeats until then.
        start()
    }

fun View.startScaleAnimation() = startPulse()
fun View.animateScale() = startPulse()

/** Keeps the window out of screenshots and the recent-apps preview while [secure]. */
fun Activity.setSecure(secure: Boolean) =
    if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
