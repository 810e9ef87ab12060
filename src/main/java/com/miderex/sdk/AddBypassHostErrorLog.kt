/*
 * Supplies a fixed log message by delegating invoke to a lambda.
 */
package com.miderex.sdk

object AddBypassHostErrorLog : () -> String by { "add bypass host error" }
