/*
 * Calls replaceOtherVpn only while the service state is 0, and logs the current thread.
 */
package com.miderex.core

suspend fun BaseVpnService.replaceOtherVpnCoroutine() {
	if (state == 0) {
		BaseVpnService.TAG.infoLog { "replace other vpn on thread: ${Thread.currentThread().id}" }
		replaceOtherVpn()
	}
}
