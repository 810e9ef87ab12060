/*
 * A singleton function object that returns a constant message when invoked.
 */
package com.miderex.sdk

object ToggleRunningReturnLog : () -> String by { "toggling... running return" }
