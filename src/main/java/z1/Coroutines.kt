package z1

import common.ApplicationScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** The SDK's application-wide scope. */
object dtb {
    @JvmField
    val a: CoroutineScope = ApplicationScope
}

/** Dispatchers: c() for blocking work, e() for the main thread. */
object ksb {
    fun c() = Dispatchers.IO
    fun e() = Dispatchers.Main
}

/** The dispatcher that connect steps wait on. */
object ztb {
    @JvmField
    val a = Dispatchers.IO
}
