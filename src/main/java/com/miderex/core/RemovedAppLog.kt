/*
 * Supplies a fixed warning that the app may have been removed from the phone.
 */
package com.miderex.core

object RemovedAppLog : () -> String {
    override fun invoke() = "this app may has been removed on you phone"
}
