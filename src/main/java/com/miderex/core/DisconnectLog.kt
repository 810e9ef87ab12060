package com.miderex.core

import z1.CoroutineScope

private class DisconnectLog(val scope: CoroutineScope) {
    /**
     * The message includes the scope's toString, built fresh on every invoke.
     */
    operator fun invoke() = "disconnect $scope"
}
