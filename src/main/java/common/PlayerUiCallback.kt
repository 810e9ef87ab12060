package common

/** What a player settings panel hears from the session's presenter. */
interface PlayerUiCallback {
    fun onCurrentCore(currCore: Int)
    fun onUpdateSettingInfo(isFavorite: Boolean, decoderType: Int, isYoutube: Boolean, isNetwork: Boolean)
    fun onFavoriteStateChange(isFavorite: Boolean)
    fun onLoopModeChange(loopMode: Int)
}
