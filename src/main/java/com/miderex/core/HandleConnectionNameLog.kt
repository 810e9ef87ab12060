/*
 * Supplies the fixed handleConnection label as a function object that returns a string.
 */
package com.miderex.core

object HandleConnectionNameLog : () -> String {
    override fun invoke(): String = "handleConnection"
}
