/*
 * A dialog that shows only a progress spinner on a transparent background.
 */
package shared.platform.feature.support.ui.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/** A spinner over the screen while work runs. */
class LoadingDialog(context: Context?) : Dialog(requireNotNull(context)) {
    init {
        setContentView(ProgressBar(context))
        // A tap outside doesn't close it, while back still can.
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
