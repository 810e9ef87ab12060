package lib.feature.player.core.media.control

import z1.VideoInfo

/**
 * Stand-in for the player SDK's media engine (decoding, rendering, audio output), which can't run
 * here. It plays nothing: it keeps what it is told (the playlist and current item, play state,
 * position, rate, play mode, decoder, display and subtitle settings, audio track) so that what the
 * player UI sets can be read back.
 */
class PlayerController private constructor() {
    var playlist: List<VideoInfo> = emptyList()
    var index = 0
    var path: String? = null
    var isPrepared = false
    var isPlaying = false
    var isClosed = false
    var surfaceVisible = false
    var notificationClicks = 0
    var position = 0L
    var rate = 1f
    var loopMode = 2
    var decoderType = 2
    var hardwareDecoderAvailable = true
    var brightness = 128
    var nightMode = false
    var mirror = false
    var mirrorMode = false
    var subtitlePath = ""
    var subtitleOffset = 0L
    var subtitleSize = 0
    var subtitleColor = 0
    var translateLanguage: String? = null
    var audioTrackId: String? = null
    var audioOffset = 0L
    val audioSessionId = 0

    fun play(list: List<VideoInfo>, at: Int) {
        playlist = list
        moveTo(at)
    }

    fun load(path: String) {
        this.path = path
        position = 0
        isPrepared = false
    }

    fun close(keepNotification: Boolean) {
        isPlaying = false
        isClosed = true
    }

    fun togglePlay(from: String) {
        isPlaying = !isPlaying
    }

    fun playNext() = moveTo(index + 1)

    fun playPrevious() = moveTo(index - 1)

    fun onNotificationClick() {
        notificationClicks++
    }

    private fun moveTo(at: Int) {
        if (playlist.isEmpty()) return
        index = (at + playlist.size) % playlist.size
        load(playlist[index].path)
        isPrepared = true
        isPlaying = true
        isClosed = false
    }

    companion object {
        private val instance = PlayerController()

        @JvmStatic
        fun getInstance() = instance
    }
}
