package core

import android.content.Context
import android.view.View

object DeviceUtil {
    /** Whether the layout runs right to left. */
    fun isRtl(context: Context) = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
}
