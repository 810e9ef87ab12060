/*
 * A singleton function object that returns a constant message when invoked.
 */
package com.miderex.sdk

object AddWhiteListHostError : () -> String by { "add white list host error" }
