/*
 * Plays a key-press vibration on a view, and shows or hides the soft keyboard through the system
 * InputMethodManager; the methods share no state.
 */
package lib.app.ui.util.feedback

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.inputmethod.InputMethodManager

/** A tap's vibration, and the soft keyboard for an input view. */
object HapticFeedback {
    @Suppress("UNUSED_PARAMETER")
    fun perform(context: Context, view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /**
     * Flags 0 asks for a plain show with no extra options.
     */
    fun showSoftInput(context: Context, view: View) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
    }

    fun hideSoftInput(context: Context, view: View?) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view?.windowToken, 0)
    }
}
