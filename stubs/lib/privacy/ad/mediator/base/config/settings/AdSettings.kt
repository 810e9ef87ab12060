package lib.privacy.ad.mediator.base.config.settings

/** Stand-in for the ad SDK's settings (the SDK and its dashboard aren't here). */
class AdSettings private constructor() {
    /** Seconds before a full-screen ad may be closed. */
    fun closeCountdownSeconds() = 3

    companion object {
        val instance = AdSettings()
    }
}
