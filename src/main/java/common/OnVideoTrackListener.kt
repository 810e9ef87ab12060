package common

/** Hears the audio track picked in a track list; isFirst tells the list's first track. */
interface OnVideoTrackListener {
    fun onVideoTrackSelected(track: VideoTrack, isFirst: Boolean)
}
