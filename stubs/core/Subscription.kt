package core

/**
 * Stand-in for the billing service (the app store), which isn't here. It answers unpaid: nothing
 * is ever subscribed unless a test calls [setSubscribedForTest].
 */
object Subscription {
    private var subscribed = false
    val instance get() = this

    /** For tests only: the store reports an active subscription. */
    fun setSubscribedForTest(active: Boolean) {
        subscribed = active
    }

    fun isSubscribed() = subscribed
}
