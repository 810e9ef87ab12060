/*
 * Builds a log line of the space-joined hosts (a null list prints as null), the mode and two
 * BaseVpnService flags read at call time.
 */
package com.miderex.core

private class AddWhiteListLog(val hosts: List<String>?, val mode: Int) {
    operator fun invoke() = "add white list=${hosts?.joinToString(" ", transform = { it })} mode=$mode usePassHost=${BaseVpnService.usePassHost} useTransparent=${BaseVpnService.useTransparent}"
}
