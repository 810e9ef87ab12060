package common

import android.app.Application
import lib.feature.player.core.media.control.PlayerController

/** Stand-in for the player SDK's entry point: init keeps the application and readies the engine stand-in. */
class PlayerSdk private constructor() {
    var application: Application? = null
        private set

    fun init(application: Application) {
        this.application = application
        PlayerController.getInstance().isClosed = false
    }

    companion object {
        val instance = PlayerSdk()
    }
}
