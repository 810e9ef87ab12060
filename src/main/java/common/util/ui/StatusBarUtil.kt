package common.util.ui

import android.content.res.Resources

object StatusBarUtil {
    /** The platform's status bar height, or 0 where it defines none. */
    fun getStatusBarHeight(resources: Resources): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
