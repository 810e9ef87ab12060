package base.common.session

/**
 * The current session: the account whose tabs, bookmarks, shortcuts and folders are shown. Screens
 * read its id under several names.
 */
object SessionHolder {
    var id: Long = 0L

    @get:JvmName("instanceRef")
    val instance get() = this
    val accountId get() = id

    fun current() = this
    fun getInstance() = this
    fun instance() = this
    fun sessionId() = id
    fun currentUid() = id
    fun currentUserId() = id
}
