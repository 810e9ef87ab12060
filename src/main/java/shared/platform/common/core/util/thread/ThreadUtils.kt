package shared.platform.common.core.util.thread

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    /** Runs [task] now when on the main thread, else posts it there. */
    fun runOnMainThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
    }
}
