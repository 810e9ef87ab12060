package z1

/** The presenter of the player that is not full screen: the session with the empty tag. */
object PresenterProvider {
    fun getPresenter() = PlayerPresenter.getInstance("")
}
