package lib.feature.player.core.base.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.WindowManager
import com.valvatec.feature.player.ui.PlayerActivity

object ToolkitAction {
    /** Full screen, drawn over any display cutout, with the given dim amount behind the window. */
    fun setWindowDisplayMode(activity: Activity, dimAmount: Float) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        window.setDimAmount(dimAmount)
    }

    /** Brings the player page back with what it is playing. */
    fun openPlayerPage(context: Context) {
        context.startActivity(
            Intent(context, PlayerActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("not_recreate", true)
        )
    }
}
