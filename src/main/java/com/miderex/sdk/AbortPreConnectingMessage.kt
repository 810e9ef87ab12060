/*
 * Invoked as a function, it returns one fixed abort-pre-connecting status text.
 */
package com.miderex.sdk

object AbortPreConnectingMessage : () -> Any? {
    override fun invoke(): Any {
        return "change vps abort pre connecting"
    }
}
