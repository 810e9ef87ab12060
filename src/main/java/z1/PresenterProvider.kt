package z1

/** The presenter of the player that is not full screen: the session with the empty tag. */
object PresenterProvider {
    val instance get() = this
    val shared get() = this

    fun getPresenter() = PlayerPresenter.getInstance("")
    fun create() = getPresenter()
}
