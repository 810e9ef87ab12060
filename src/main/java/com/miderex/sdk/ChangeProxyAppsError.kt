/*
 * A singleton function object that returns a constant message when invoked.
 */
package com.miderex.sdk

object ChangeProxyAppsError : () -> String by { "change proxy apps error" }
