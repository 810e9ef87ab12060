/*
 * Builds the onBind log message, and a null action prints as the text null.
 */
package com.miderex.core

class OnBindLog(private val action: String?) : () -> String {
    override fun invoke() = "onBind action=$action"
}
