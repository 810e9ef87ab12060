/*
 * Invoked as a function, it returns one fixed text for bind-service start.
 */
package com.miderex.sdk

object BindServiceStartMessage : () -> Any? {
    override fun invoke(): Any {
        return "change vps bind vpn service start"
    }
}
