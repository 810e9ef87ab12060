package shared

import core.AppScope
import core.CommonEnv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class DownloadRequest(val url: String, val headers: Map<String, String>?)

/** Where a download goes and what it is; [duration] is in seconds. */
class DownloadExtraInfo(val fileType: String, val thumbnail: String?, val duration: Long, val folderId: Long, val pageUrl: String?)

class DownloadTaskInfo(val url: String, val file: File, val extra: DownloadExtraInfo) {
    @Volatile var done = false
    @Volatile var failed = false
}

/** Downloads files from the web into vault folders. */
object DownloadHelper {
    private val tasks = mutableListOf<DownloadTaskInfo>()
    private val extensions = mapOf(
        "video" to listOf("mp4", "webm", "mkv", "3gp", "mov", "m4v"),
        "audio" to listOf("mp3", "m4a", "aac", "ogg", "wav"),
        "image" to listOf("jpg", "jpeg", "png", "gif", "webp"),
    )

    fun isValidFileName(name: String) = name.isNotBlank() && name.length <= 255 && name.none { it in "\\/:*?\"<>|" }

    fun getHost(url: String): String? = runCatching { URI(url).host }.getOrNull()

    /** The kind of file (video, audio, image) from its content type or format, if it is one of [types]. */
    fun resolveFileType(title: String?, format: String?, contentType: String?, types: List<String>? = null): String? {
        val ext = (format ?: title?.substringAfterLast('.', ""))?.lowercase()
        val type = contentType?.substringBefore('/')?.takeIf { it in extensions }
            ?: extensions.entries.firstOrNull { ext in it.value }?.key
        return type?.takeIf { types == null || it in types }
    }

    fun taskFor(url: String) = synchronized(tasks) { tasks.find { it.url == url } }

    fun open(url: String, headers: Map<String, String>?) = (URL(url).openConnection() as HttpURLConnection).apply {
        headers?.forEach { (name, value) -> setRequestProperty(name, value) }
    }

    /** Starts a download into the folder of [extra]; null when the folder can't be made. */
    fun addTask(fileType: String, request: DownloadRequest, extra: DownloadExtraInfo): DownloadTaskInfo? {
        val dir = File(CommonEnv.getContext().filesDir, "folders/${extra.folderId}")
        if (!dir.isDirectory && !dir.mkdirs()) return null
        val name = request.url.substringBefore('?').substringAfterLast('/').takeIf(::isValidFileName) ?: fileType
        val task = DownloadTaskInfo(request.url, File(dir, name), extra)
        synchronized(tasks) { tasks += task }
        AppScope.scope().launch(Dispatchers.IO) {
            runCatching {
                open(request.url, request.headers).inputStream.use { input -> task.file.outputStream().use { input.copyTo(it) } }
            }.onSuccess { task.done = true }.onFailure { task.failed = true }
        }
        return task
    }

    /** The downloaded file, or its web address while it downloads; null when the download failed. */
    fun toPlayItem(task: DownloadTaskInfo): VideoPlayItem? = if (task.failed) null else VideoPlayItem().apply {
        path = if (task.done) task.file.path else task.url
        title = task.file.name
        durationTime = task.extra.duration
        thumbnailPath = task.extra.thumbnail
        pageUrl = task.extra.pageUrl
    }
}
