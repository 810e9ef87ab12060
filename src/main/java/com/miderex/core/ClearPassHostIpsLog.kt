/*
 * Holds a lambda that yields the fixed log message for removing added pass-only host IPs.
 */
package com.miderex.core

private val clearAddedPassOnlyHostIps = {
    "start remove all added pass-only host ips"
}
