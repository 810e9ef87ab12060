package e.l.l

/**
 * Stand-in for the server that checks an account before it redeems credits, which can't be
 * reached here. It answers with the status it is given through [answer] (0 allows redeeming);
 * with none given, the server doesn't answer (null).
 */
object TaskRepository {
    class AccStatus(private val blocked: Int) {
        fun getBlocked() = blocked
    }

    class AccStatusDetail(val bean: AccStatus?)

    @Volatile
    private var blocked: Int? = null

    /** The blocked code the server returns from now on; null makes it stop answering. */
    fun answer(blocked: Int?) {
        this.blocked = blocked
    }

    fun fetchAccStatus(): AccStatusDetail? = blocked?.let { AccStatusDetail(AccStatus(it)) }
}
