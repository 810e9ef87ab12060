/*
 * Builds a log message from the context's string form on each call.
 */
package com.miderex.sdk

import android.content.Context

class BindVpnServiceContextLog(private val context: Context) : () -> String {
    override fun invoke(): String = "bindVpnService context=$context"
}
