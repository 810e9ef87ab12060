/*
 * A fixed log message, built on invoke, marking the start of host IP removal.
 */
package com.miderex.core

object RemoveHostIpsLog : () -> Any {
    override fun invoke(): Any {
        return "start remove all added host ips"
    }
}
