// Stand-in for the engine's DNS guard, which holds DNS answers outside the tunnel back while it is
// enabled. Nothing is held here, so a flush has nothing to release.
package com.miderex.core.engine

import java.util.concurrent.atomic.AtomicBoolean

class DnsGuard {
    val enabled = AtomicBoolean(false)

    fun flush() {}
}
