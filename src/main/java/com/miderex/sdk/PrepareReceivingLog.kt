/*
 * Supplies the fixed text reporting that the prepare result is being awaited.
 */
package com.miderex.sdk

object PrepareReceivingLog : () -> Any {
    override fun invoke(): Any {
        return "VpnService.prepare(context) start receiving result"
    }

}
