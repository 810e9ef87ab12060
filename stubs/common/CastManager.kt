package common

import android.content.Context
import z1.VideoInfo

/** Stand-in for the casting service (no cast device here): it keeps what was sent to it. */
object CastManager {
    var castList: List<VideoInfo> = emptyList()
        private set
    var castIndex = -1
        private set
    var castFrom = ""
        private set

    fun castVideos(context: Context, videos: List<VideoInfo>?, index: Int, from: String) {
        castList = videos.orEmpty()
        castIndex = index
        castFrom = from
    }
}
