/*
 * A singleton function object that returns a constant message about DNS.
 */
package com.miderex.sdk

object AddDnsForBypassHostError : () -> String by { "add dns for bypass host error" }
