package com.valvatec.feature.player.ui.publish

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.player.ui.R
import com.valvatec.feature.player.ui.ui.VideoPlayerService
import lib.feature.player.core.media.control.PlayerController
import lib.feature.player.core.media.model.PlayerUiParams
import z1.PlayerPresenter
import java.io.File

/**
 * The player screen that PlayerActivity hosts: it plays the videos of its PlayerUiParams through
 * the session's presenter, shows the current one, and follows the activity's lifecycle (the
 * surface while visible, a pause while in the background, the playback service while it lives).
 */
class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val engine get() = PlayerController.getInstance()
    private var presenter: PlayerPresenter? = null
    private var playOnResume = false

    init {
        inflate(context, R.layout.player_view, this)
    }

    fun setData(params: PlayerUiParams?) {
        params ?: return
        presenter = PlayerPresenter.getInstance(params.sessionTag).apply {
            setPlaylist(params.videoList, params.index, params.source)
        }
        playOnResume = true
        showCurrent()
    }

    /** Nothing in the view itself takes a back press: its panels are dialogs, which take their own. */
    fun handleBackPressed() = false

    fun onActivityCreate() {
        if (presenter != null) VideoPlayerService.start(context)
    }

    fun onActivityStart() {
        engine.surfaceVisible = true
    }

    fun onActivityRestart() = showCurrent()

    fun onActivityResume() {
        if (playOnResume) engine.isPlaying = true
    }

    fun onActivityPause() {
        playOnResume = engine.isPlaying
        engine.isPlaying = false
    }

    fun onActivityStop() {
        engine.surfaceVisible = false
    }

    fun onActivityNewIntent(intent: Intent) {
        setData(intent.getSerializableExtra("ui_params") as PlayerUiParams?)
    }

    fun onActivityDestroy() {
        engine.close(false)
        VideoPlayerService.stop(context)
    }

    private fun showCurrent() {
        findViewById<TextView>(R.id.tvVideoTitle).text =
            presenter?.currentVideoInfo()?.let { it.title ?: File(it.path).name }
    }
}
