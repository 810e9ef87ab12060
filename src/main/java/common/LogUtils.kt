package common

import app.common.support.logging.core.output.Logger

/** The app's log for Java callers; lines go to [Logger]. */
object LogUtils {
    @JvmStatic
    fun debug(tag: String, msg: String) = Logger.debug(tag, msg)
}
