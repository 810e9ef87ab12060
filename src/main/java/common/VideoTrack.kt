package common

/** One audio track of the playing video; id "-1" is the track that turns audio off. */
class VideoTrack(@JvmField val id: String, @JvmField val name: String?, @JvmField var selected: Boolean = false)
