/*
 * Lambda yielding a fixed log message for a failed background process kill.
 */
package com.miderex.core

private val killBackgroundProcessErrorLog = {
    "kill background process error"
}
