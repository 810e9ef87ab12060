package shared

import android.view.View
import core.Analytics

object ViewLogUtil {
    /** Records that the view was shown to the user in the session, with its kind of exposure. */
    fun logExposure(sessionTag: String, view: View, type: Int) {
        if (view.isShown) Analytics.trackShow("exposure", sessionTag, type)
    }
}
