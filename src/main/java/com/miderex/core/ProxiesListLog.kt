/*
 * Reads the shared Ref's element when invoked, so reassignments made after construction still show
 * in the message.
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

class ProxiesListLog(private val ref: Ref.ObjectRef<String>) : () -> String {
    override fun invoke() = "handle connection proxies list: ${ref.element}"
}
