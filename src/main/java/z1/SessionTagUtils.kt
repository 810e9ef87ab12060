package z1

object SessionTagUtils {
    /** Where the session's playback was started from. */
    fun getItemSrc(sessionTag: String) = PlayerPresenter.getInstance(sessionTag).getSource()
}
