package core

import android.os.Handler
import android.os.Looper
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Stand-in for the billing service (the app store), which isn't here. It answers unpaid: nothing
 * is subscribed or bought unless a test calls [setSubscribedForTest] or [approveNextPurchaseForTest],
 * nothing is restored, and no VIP code is redeemed. Its product list offers each SKU at the US price
 * that ends the SKU's id ("..._34.99"), unless a test makes the store unreachable.
 */
object Subscription {
    const val STATUS_NONE = 0
    const val STATUS_ACTIVE = 1

    private var subscribed = false
    private var approveNext = false
    private var reachable = true
    val instance get() = this

    /** For tests only: the store reports an active subscription. */
    fun setSubscribedForTest(active: Boolean) {
        subscribed = active
    }

    /** For tests only: the next purchase goes through. */
    fun approveNextPurchaseForTest() {
        approveNext = true
    }

    /** For tests only: without the store there are no product details. */
    fun setStoreReachableForTest(reachable: Boolean) {
        this.reachable = reachable
        SubscribeCache.clear()
    }

    fun isSubscribed() = subscribed

    fun status() = if (subscribed) STATUS_ACTIVE else STATUS_NONE

    fun isValid(status: Int) = status == STATUS_ACTIVE

    /** Asks the store whether the subscription is active; the answer comes back later, on the main thread. */
    suspend fun verifyPurchase(): Boolean =
        suspendCoroutine { answer -> Handler(Looper.getMainLooper()).post { answer.resume(isValid(status())) } }

    fun defaultSku() = "hidex_year_b_7d_freetrail_34.99"

    fun sku() = defaultSku()

    private fun listPrice(sku: String): BigDecimal? =
        if (reachable) SubscribeCache.details.getOrPut(sku) { sku.substringAfterLast('_').toBigDecimalOrNull() } else null

    fun isAvailable(sku: String) = listPrice(sku) != null

    fun isSkuEnabled(sku: String) = isAvailable(sku)

    /** The price as the store shows it, or "" when the store has no such product. */
    fun priceOf(sku: String) = listPrice(sku)?.let { NumberFormat.getCurrencyInstance(Locale.US).format(it) } ?: ""

    fun formatPrice(sku: String) = priceOf(sku)

    /** The SKU in the form that analytics accepts (no dots). */
    fun encode(sku: String) = sku.replace('.', '_')

    /** The store's purchase sheet: it ends unpaid unless a test approved this purchase. */
    fun purchase(sku: String): Boolean {
        val bought = approveNext && isAvailable(sku)
        approveNext = false
        if (bought) subscribed = true
        return bought
    }

    /** Reports whether there was a purchase to restore. */
    fun restorePurchases(callback: (Boolean) -> Unit) = callback(subscribed)

    /** The store refuses every code. */
    @Suppress("UNUSED_PARAMETER")
    fun redeem(code: String) = false
}
