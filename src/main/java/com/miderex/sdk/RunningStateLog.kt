/*
 * Formats a nullable running state into log text, where null prints as "null".
 */
package com.miderex.sdk

class RunningStateLog(private val runningState: Int?) : () -> String {
    override fun invoke(): String = "runningState=$runningState"
}
