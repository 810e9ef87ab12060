/*
 * Builds a log line reporting the given host proxy mode number.
 */
package com.miderex.core

private class ProxyHostModeLog(val hostProxyMode: Int) {
    operator fun invoke() = "proxy host mode=$hostProxyMode"
}
