package core

/**
 * Whether the user is VIP: through a subscription (billing), or through premium bought with
 * credits until its expiry. The fake account bought with credits has its own expiry.
 */
object VipState {
    val instance get() = this

    private fun now() = System.currentTimeMillis()

    fun isVip() = Subscription.isSubscribed() || !isPremiumExpired()

    /** Was VIP through premium, and that has run out. */
    fun isVipExpired() = !isVip() && AppSettings.getPremiumExpireTime(CommonEnv.getContext()) > 0

    fun isPremiumExpired() = AppSettings.getPremiumExpireTime(CommonEnv.getContext()) <= now()

    fun isExpired() = AppSettings.getAccountExpireTime(CommonEnv.getContext()) <= now()

    /** The redeem server check last answered 1: this account may not redeem credits. */
    fun isAccountBlocked() = AppSettings.getAccountStatus(CommonEnv.getContext()) == 1

    fun isPremiumBlocked() = isAccountBlocked()
}
