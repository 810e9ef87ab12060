package app.common.support.logging.core.output

import android.util.Log

/** The app's log: each line goes to logcat and to [lines], where tests read it back. */
object Logger {
    val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private fun write(priority: Int, tag: String, msg: String) {
        lines.add("$tag: $msg")
        Log.println(priority, tag, msg)
    }

    fun log(tag: String, msg: String) = write(Log.DEBUG, tag, msg)
    fun debug(tag: String, msg: String) = write(Log.DEBUG, tag, msg)
    fun d(tag: String, msg: String) = write(Log.DEBUG, tag, msg)
    fun info(tag: String, msg: String) = write(Log.INFO, tag, msg)
    fun i(tag: String, msg: String) = write(Log.INFO, tag, msg)
    fun e(tag: String, msg: String) = write(Log.ERROR, tag, msg)
}
