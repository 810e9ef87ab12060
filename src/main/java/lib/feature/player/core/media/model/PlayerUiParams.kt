package lib.feature.player.core.media.model

import z1.VideoInfo
import java.io.Serializable

/** What PlayerActivity is opened with: the videos, the one to start at, the session and where it was opened from. */
class PlayerUiParams(
    val videoList: List<VideoInfo>,
    val index: Int = 0,
    val sessionTag: String = "",
    val source: String = "",
) : Serializable
