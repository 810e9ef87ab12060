/*
 * Supplies the fixed message that is logged when clearing old processes fails.
 */
package com.miderex.core

object ClearOldProcessErrorLog : () -> String {
    override fun invoke() = "clear old process error"
}
