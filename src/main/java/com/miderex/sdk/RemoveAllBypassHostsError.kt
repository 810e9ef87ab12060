/*
 * A singleton function object that returns a constant message when invoked.
 */
package com.miderex.sdk

object RemoveAllBypassHostsError : () -> String by { "remove all bypass host error" }
