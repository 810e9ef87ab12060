package common

import android.content.Context
import core.CommonEnv
import lib.feature.player.core.media.control.PlayerController

/** The chosen video decoder (2 hardware, 1 software), kept in the "player" preferences and handed to the engine. */
class DecoderSettings private constructor() {
    private val prefs get() = CommonEnv.getContext().getSharedPreferences("player", Context.MODE_PRIVATE)

    var decoderType: Int
        get() = prefs.getInt("decoder_type", 2)
        set(value) {
            prefs.edit().putInt("decoder_type", value).apply()
            PlayerController.getInstance().decoderType = value
        }

    companion object {
        val instance = DecoderSettings()
    }
}
