/*
 * Keeps one presenter per session tag, alive in a static map. Each presenter passes playlist,
 * seek, subtitle and display calls to the shared PlayerController engine. It tells its attached
 * PlayerView, PlaylistViews and setting panels about list and loop-mode changes. The presenter
 * itself keeps only the source, the casting flag and its listeners; everything else is read back
 * from the engine.
 */
package z1

import com.valvatec.feature.player.ui.model.SubtitleCustomization
import common.AnalyticsEvent
import common.PlayerUiCallback
import common.SubtitleDefaults
import lib.feature.player.core.media.control.PlayerController
import java.io.File

/**
 * The presenter of one player session (by its tag): the playlist and where it was started from,
 * the loop mode (0 repeat one, 1 no loop, 2 in order, 3 shuffle), casting, subtitles, and the list
 * views and setting panels that follow them. Playback itself goes to the engine, PlayerController.
 */
class PlayerPresenter private constructor(private val sessionTag: String) {
    /**
     * This is read again on every access, so all sessions share the one engine's state.
     */
    private val engine get() = PlayerController.getInstance()
    private var playerView: PlayerView? = null
    /**
     * Linked sets keep listeners in the order they were added and drop duplicates. Each
     * notification iterates over a toList() copy, so a listener that adds or removes views during
     * the callback does not break the loop.
     */
    private val playlistViews = LinkedHashSet<PlaylistView>()
    private val settingPanels = LinkedHashSet<PlayerUiCallback>()
    private var source = ""
    private var casting = false

    val isCasting get() = casting
    val isHardwareDecoderAvailable get() = engine.hardwareDecoderAvailable
    val brightness get() = engine.brightness

    /**
     * The source is stored before playing. An already attached view is then set up again so it
     * shows the new list.
     */
    fun setPlaylist(videos: List<VideoInfo>, index: Int, source: String) {
        this.source = source
        engine.play(videos, index)
        playerView?.let { attachView(it) }
    }

    fun getSource() = source
    fun getSessionTag() = sessionTag
    fun getLoopMode() = engine.loopMode
    /**
     * An empty engine list gives null instead of an empty list.
     */
    fun getVideoList(): List<VideoInfo>? = engine.playlist.ifEmpty { null }
    fun getCurrentIndex() = engine.index
    /**
     * getOrNull gives null when the index is outside the list.
     */
    fun currentVideoInfo(): VideoInfo? = engine.playlist.getOrNull(engine.index)
    fun getVideoInfo(): VideoInfo = currentVideoInfo() ?: VideoInfo(engine.path.orEmpty())

    fun load(path: String) = engine.load(path)

    fun prepare() {
        engine.isPrepared = true
    }

    fun stopPlayback() {
        engine.isPlaying = false
    }

    fun seekTo(msec: Int) {
        engine.position = msec.toLong()
    }

    /**
     * Out-of-range positions are ignored. For example, with a three-item list, position 3 returns
     * without doing anything.
     */
    fun playAt(position: Int) {
        if (position !in engine.playlist.indices) return
        engine.play(engine.playlist, position)
        playlistViews.toList().forEach { it.onUpdatePlayingPosition(position) }
    }

    /** Moves to the next loop mode; from tells which control asked. */
    fun changeMode(from: String) {
        // Cycles 0, 1, 2, 3 and back to 0: from 3, (3 + 1) % 4 gives 0. The event is reported
        // after the change, so "state" is the new mode.
        engine.loopMode = (engine.loopMode + 1) % 4
        AnalyticsEvent.create("play_action").put("act", "loop_mode").put("from", from)
            .put("state", engine.loopMode.toString()).report()
        playlistViews.toList().forEach { it.onLoopModeChange(engine.loopMode) }
        settingPanels.toList().forEach { it.onLoopModeChange(engine.loopMode) }
    }

    fun attachView(view: PlayerView) {
        playerView = view
        val current = currentVideoInfo()
        // The folder name is the parent directory of the current path. For "/sdcard/Movies/a.mp4"
        // it is "Movies"; it is null when nothing is playing or the path has no parent.
        view.onInit(current?.let { File(it.path).parentFile?.name }, engine.loopMode, engine.playlist, engine.index)
    }

    fun unbindView() {
        playerView = null
    }

    fun addListener(view: PlaylistView) {
        playlistViews += view
    }

    /** Drops the list views this session's presenter was following. */
    fun release() {
        // Only the list views are dropped. The presenter stays in the sessions map.
        playlistViews.clear()
    }

    fun addSettingDialog(panel: PlayerUiCallback) {
        settingPanels += panel
    }

    fun onSettingDialogDismiss() {
        settingPanels.clear()
    }

    /** A subtitle file for the current video (an empty path removes it), with its offset in ms. */
    fun setSubtitle(path: String, offsetMs: Long) {
        // The subtitle is stored on the current item as well as the engine, so it stays with that
        // video. With no current item, only the engine gets it.
        currentVideoInfo()?.apply {
            subtitlePath = path
            subtitleOffset = offsetMs
        }
        engine.subtitlePath = path
        engine.subtitleOffset = offsetMs
    }

    fun setSubtitleOffset(offsetMs: Long) {
        currentVideoInfo()?.subtitleOffset = offsetMs
        engine.subtitleOffset = offsetMs
    }

    fun setSubtitleStyle(textSize: Int, color: Int) {
        // The style is saved under this session's tag before it is applied to the engine.
        SubtitleDefaults.customRepository.save(sessionTag, SubtitleCustomization(textSize, color))
        engine.subtitleSize = textSize
        engine.subtitleColor = color
    }

    fun translateSubtitle(language: String) {
        engine.translateLanguage = language
    }

    /**
     * A null language stops translation.
     */
    fun stopSubtitleTranslate() {
        engine.translateLanguage = null
    }

    fun setBrightness(value: Int) {
        engine.brightness = value
    }

    fun isNightMode() = engine.nightMode

    fun toggleNightMode() {
        engine.nightMode = !engine.nightMode
    }

    fun isMirrorMode() = engine.mirrorMode
    fun isMirrorEnabled() = engine.mirror

    fun toggleMirror() {
        engine.mirror = !engine.mirror
    }

    fun setCasting(casting: Boolean) {
        this.casting = casting
    }

    /**
     * A current item with duration 0 counts as live. With no current item, null == 0L gives false.
     */
    fun isLive() = currentVideoInfo()?.durationTime == 0L

    companion object {
        private val sessions = HashMap<String, PlayerPresenter>()

        @JvmStatic
        @Synchronized
        fun getInstance(tag: String) = sessions.getOrPut(tag) { PlayerPresenter(tag) }
    }
}
