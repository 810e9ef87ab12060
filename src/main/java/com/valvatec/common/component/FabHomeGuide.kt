/*
 * A full-screen dimmed overlay that points an icon, a finger image and a tip text at a chosen view
 * elsewhere in the layout. observeParent registers a global-layout listener on a parent. On each
 * layout pass, alignIconTo searches that parent's tree depth-first for the target id. Once the
 * target has a non-empty visible rect, it shifts the icon and finger by the offset between the two
 * rects, moves the tips vertically and removes the listener. Icon taps go to whichever callback
 * was last set.
 */
package com.valvatec.common.component

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.pelvobex.cal.privacy.R
import kotlinx.android.synthetic.main.layout_fab_home_guide.*
import com.valvatec.common.onClick

class FabHomeGuide @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : FrameLayout(context, attrs, defStyle) {

    private var iconClickCallback: ((View) -> Unit)? = null

    init {
        inflate(context, R.layout.layout_fab_home_guide, this)
        setBackgroundColor(Color.parseColor("#cc010101"))
        // Clickable, so taps on the dimmed area are consumed by this overlay instead of reaching
        // the views below.
        isClickable = true
        icon.onClick {
            // The overlay itself, not the icon, is passed to the callback; with no callback set
            // the tap does nothing.
            iconClickCallback?.invoke(this)
        }
    }

    fun setIconClickCallback(callback: ((View) -> Unit)?) {
        iconClickCallback = callback
    }

    fun setTips(text: CharSequence) {
        tips.text = text
    }

    fun observeParent(targetId: Int, parent: ViewGroup) {
        parent.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener stays registered until alignment succeeds, so it retries after
                // every layout until the target is laid out and visible.
                if (alignIconTo(parent, targetId)) {
                    parent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }

    // Moves icon, finger and tips over the visible child with the given id; true once placed.
    private fun alignIconTo(group: ViewGroup, id: Int): Boolean {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child.id == id) {
                val rtarget = Rect()
                val ricon = Rect()
                child.getGlobalVisibleRect(rtarget)
                icon.getGlobalVisibleRect(ricon)
                if (!rtarget.isEmpty) {
                    // Example: a target left of 300 and an icon left of 40 give a translationX of
                    // 260.
                    icon.translationX = (rtarget.left - ricon.left).toFloat()
                    icon.translationY = (rtarget.top - ricon.top).toFloat()
                    finger.translationX = icon.translationX
                    finger.translationY = icon.translationY
                    // The tips follow only vertically and keep their horizontal place.
                    tips.translationY = icon.translationY
                    return true
                }
            } else if (child is ViewGroup) {
                if (alignIconTo(child, id)) {
                    return true
                }
            }
        }
        return false
    }
}
