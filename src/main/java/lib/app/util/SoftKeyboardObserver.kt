/*
 * Watches every layout pass of the activity's window and compares the window's height with its
 * visible frame, so it can tell one listener when the keyboard opens or closes.
 */
package lib.app.util

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

interface SoftKeyboardListener {
    fun onKeyboardShown(height: Int)
    fun onKeyboardHidden(height: Int)
}

/** Tells when the soft keyboard opens or closes, from how much of the window it covers. */
class SoftKeyboardObserver(private val activity: Activity) {
    private var shown = false

    fun register(listener: SoftKeyboardListener) {
        val root = activity.window.decorView
        root.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
            val visible = Rect().also { root.getWindowVisibleDisplayFrame(it) }
            // The keyboard counts as shown when it covers more than a fifth of the window; on a
            // 2000 px window, 450 px covered passes the 400 px mark and gives
            // onKeyboardShown(450).
            val covered = root.height - visible.bottom
            val nowShown = covered > root.height / 5
            // Only a change of state notifies, so repeated layouts in the same state stay silent.
            if (nowShown != shown) {
                shown = nowShown
                if (shown) listener.onKeyboardShown(covered) else listener.onKeyboardHidden(covered)
            }
        })
    }
}
