package lib.feature.player.core.subtitle

import android.content.Context
import java.io.File

/**
 * Stand-in for the online subtitle server, which can't be reached here. It answers a search from
 * the subtitle files kept in the app's files under "subtitles": those whose name holds every word
 * of the query.
 */
object SubtitleSearch {
    fun search(context: Context, query: String): List<File> {
        val words = query.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        return File(context.filesDir, "subtitles").listFiles().orEmpty()
            .filter { file -> words.all { file.name.lowercase().contains(it) } }
            .sortedBy { it.name }
    }
}
