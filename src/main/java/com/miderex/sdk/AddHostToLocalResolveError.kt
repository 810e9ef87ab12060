/*
 * A singleton function object that returns a constant message when invoked.
 */
package com.miderex.sdk

object AddHostToLocalResolveError : () -> String by { "add host to local resolve error" }
