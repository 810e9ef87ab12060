package core.kit.time

/**
 * Stand-in for the time server, which can't be reached here. It answers with the server time it
 * is given through [answer]; with none given, the server doesn't answer (null).
 */
object TimeService {
    class ServerTime(val time: Long)

    @Volatile
    private var serverTime: Long? = null

    /** The time the server reports from now on; null makes it stop answering. */
    fun answer(time: Long?) {
        serverTime = time
    }

    fun fetch(): ServerTime? = serverTime?.let { ServerTime(it) }
}
