package z1

/** A view of a player session's list, set up when it is attached to the presenter. */
interface PlayerView {
    fun onInit(folderName: String?, loopMode: Int, videoList: List<VideoInfo>, currentPlayingPosition: Int)
}

/** Hears the playing item and the loop mode change. */
interface PlaylistView {
    fun onUpdatePlayingPosition(currentPlayingPosition: Int)
    fun onLoopModeChange(loopMode: Int)
}
