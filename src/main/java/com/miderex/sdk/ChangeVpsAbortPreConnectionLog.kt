/*
 * A singleton function object that returns a constant message when invoked.
 */
package com.miderex.sdk

object ChangeVpsAbortPreConnectionLog : () -> String by { "change vps abort pre connection" }
