/*
 * Builds the proxies-list message from a Ref, reading its current element when invoked.
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

class ProxiesListCopyLog(private val ref: Ref.ObjectRef<String>) : () -> String {
    override fun invoke() = "handle connection proxies list: ${ref.element}"
}
