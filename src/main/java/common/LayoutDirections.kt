package common

import android.content.Context
import android.view.View

/** Whether the context lays out right to left. */
object LayoutDirections {
    fun isRtl(context: Context) = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
}
