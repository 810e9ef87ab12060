/*
 * Exposes testPing as a suspending call on the service and returns its result.
 */
package com.miderex.core

import com.miderex.core.model.Proxy

suspend fun BaseVpnService.pingTestCoroutine(proxy: Proxy) = testPing(proxy)
