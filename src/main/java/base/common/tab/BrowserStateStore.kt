/*
 * Stores tab snapshots as PNG files at tabs/<sessionId>/<tabId>.png under the app's files folder,
 * and does all disk work on the IO dispatcher. clear deletes a session's whole folder; remove
 * deletes one tab's file.
 */
package base.common.tab

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Tab snapshots on disk, one folder per session. */
object BrowserStateStore {
    private fun dir(context: Context, sessionId: Long) = File(context.filesDir, "tabs/$sessionId")

    /** Saves the snapshot of a tab and gives its path. */
    suspend fun savePreview(context: Context, bitmap: Bitmap, tabId: String, sessionId: Long): String = withContext(Dispatchers.IO) {
        // The session folder is made first, since a session's first snapshot finds none there.
        val file = File(dir(context, sessionId).apply { mkdirs() }, "$tabId.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.path
    }

    suspend fun clear(context: Context, sessionId: Long) = withContext(Dispatchers.IO) {
        dir(context, sessionId).deleteRecursively()
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun remove(context: Context, tabId: String, sessionId: Long, title: String?) = withContext(Dispatchers.IO) {
        File(dir(context, sessionId), "$tabId.png").delete()
    }
}
