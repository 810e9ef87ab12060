package lib.shared.invite

/**
 * Stand-in for the invite server, which can't be reached here. It answers with the list of
 * invitees it is given through [answer]; with none given, the server doesn't answer (null).
 */
object InviteRepository {
    class InviteList(val list: List<String>?)

    @Volatile
    private var invitees: List<String>? = null

    /** The invitees (their ids) the server lists from now on; null makes it stop answering. */
    fun answer(invitees: List<String>?) {
        this.invitees = invitees
    }

    fun fetchInviteList(): InviteList? = invitees?.let { InviteList(it) }
}
