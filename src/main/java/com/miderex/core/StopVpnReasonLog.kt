/*
 * Builds a log line naming the reason code passed to stopVpn.
 */
package com.miderex.core

private class StopVpnReasonLog(val reason: Int) {
    operator fun invoke() = "stopVpn: reason is $reason"
}
