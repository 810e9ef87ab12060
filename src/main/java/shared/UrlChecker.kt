package shared

import com.lib.browser.pojo.VideoParseFile
import com.valvatec.common.headerMap
import core.AppScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What a link check found: [code] is 10000 for a link that answers, 10001 for one already downloading, else invalid. */
class LinkInfo(val code: Int, val contentLength: Long, val contentType: String?, val videoId: String)

class UrlCheckedResult(val linkInfo: LinkInfo?, val taskInfo: DownloadTaskInfo?)

/** Checks a file's link with a HEAD request, unless it is already a download task. */
object UrlChecker {
    const val VALID = 10000
    const val TASK_EXISTS = 10001
    const val INVALID = 10002

    /** The callback runs on the main thread. */
    fun check(file: VideoParseFile, callback: (UrlCheckedResult) -> Unit): Job = AppScope.scope().launch {
        val task = DownloadHelper.taskFor(file.url)
        val info = if (task != null) LinkInfo(TASK_EXISTS, 0, null, file.id) else withContext(Dispatchers.IO) { head(file) }
        callback(UrlCheckedResult(info, task))
    }

    private fun head(file: VideoParseFile): LinkInfo = try {
        val connection = DownloadHelper.open(file.url, file.headerMap()).apply { requestMethod = "HEAD" }
        val ok = connection.responseCode in 200..299
        LinkInfo(if (ok) VALID else INVALID, connection.contentLengthLong, connection.contentType, file.id).also { connection.disconnect() }
    } catch (e: Exception) {
        LinkInfo(INVALID, -1, null, file.id)
    }
}
