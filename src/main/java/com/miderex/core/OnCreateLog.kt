/*
 * Supplies the fixed log message for when the service's onCreate starts.
 */
package com.miderex.core

object OnCreateLog : () -> String {
    override fun invoke() = "BaseVpnService onCreate() start service"
}
