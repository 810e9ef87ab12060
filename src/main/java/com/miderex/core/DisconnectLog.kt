/*
 * Builds a disconnect log message that includes the scope's string form.
 */
package com.miderex.core

import kotlinx.coroutines.CoroutineScope

private class DisconnectLog(val scope: CoroutineScope) {
    operator fun invoke() = "disconnect $scope"
}
