package z1

import java.io.Serializable

/** One video of a player's list; durationTime 0 means its length is unknown (a live stream). Subtitle offset in ms. */
class VideoInfo(
    val path: String,
    val durationTime: Long = 0,
    val title: String? = null,
    val originalPath: String? = null,
    var subtitlePath: String? = null,
    var subtitleOffset: Long = 0,
) : Serializable
