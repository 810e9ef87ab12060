/*
 * Supplies the fixed text reporting that fetching VPN servers failed.
 */
package com.miderex.sdk

object FetchServersFailLog : () -> Any {
    override fun invoke(): Any {
        return "fetch vpn servers fail"
    }
}
