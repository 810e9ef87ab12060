/*
 * Supplies fixed log text, the same text as RemoveAllWhitelistHostsError.
 */
package com.miderex.sdk

object RemoveAllWhitelistHostsFailureLog : () -> String by { "remove all whitelist hosts error" }
