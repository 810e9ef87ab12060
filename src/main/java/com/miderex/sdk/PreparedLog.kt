/*
 * Supplies the fixed text reporting that the VPN service is prepared.
 */
package com.miderex.sdk

object PreparedLog : () -> Any {
    override fun invoke(): Any {
        return "VpnService has prepared"
    }

}
