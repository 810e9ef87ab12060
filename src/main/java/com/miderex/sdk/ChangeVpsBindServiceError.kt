/*
 * A singleton function object that returns a constant message when invoked.
 */
package com.miderex.sdk

object ChangeVpsBindServiceError : () -> String by { "change vps bind vpn service error" }
