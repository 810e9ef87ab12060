/*
 * Converts dp to pixels and reports the screen size from display metrics, using the context's
 * resources or the system's when the context is null.
 */
package common

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/** Screen size and dp conversion; a null context reads the system's display. */
object ScreenUtils {
    private fun metrics(context: Context?) = (context?.resources ?: Resources.getSystem()).displayMetrics

    /**
     * The result is cut toward zero, not rounded: at density 2.75, 10 dp gives 27.5, which becomes
     * 27.
     */
    fun dp2px(context: Context?, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context)).toInt()


    fun getScreenWidth(context: Context?) = metrics(context).widthPixels
    fun getScreenHeight(context: Context?) = metrics(context).heightPixels
    fun screenWidth(context: Context?) = getScreenWidth(context)
}
