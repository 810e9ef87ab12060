package com.valvatec.feature.player.base.dialog

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.WindowManager

/**
 * A player menu: a sheet at the bottom in portrait, a panel at the end side in landscape. Over a
 * full-screen player it keeps the status bar hidden.
 */
abstract class BaseMenuDialog(context: Context, val fullScreen: Boolean = true) : BaseDialog(context) {
    init {
        if (fullScreen) window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window?.setGravity(gravity())
    }

    fun isPortrait() = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /** Places and sizes the window for the current orientation. */
    fun updateOrientation() {
        window?.setGravity(gravity())
        window?.setLayout(getWidth(), getHeight())
    }

    private fun gravity() = if (isPortrait()) Gravity.BOTTOM else Gravity.END
}
