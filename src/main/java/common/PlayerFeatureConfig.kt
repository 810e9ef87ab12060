package common

/** The host's switches for the player's optional features; with none registered, all are on. */
interface PlayerFeatureConfig {
    val isEqualizerEnabled: Boolean
    val isAbRepeatEnabled: Boolean
    val isSleepTimerEnabled: Boolean
    val isShareEnabled: Boolean
    val isCastEnabled: Boolean
    val isVideoDecoderEnabled: Boolean
}
