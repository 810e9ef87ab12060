package core

import java.math.BigDecimal

/** Stand-in for the billing library's cache of product details; a purchase page clears it when it closes. */
object SubscribeCache {
    internal val details = HashMap<String, BigDecimal?>()

    fun clear() = details.clear()
}
