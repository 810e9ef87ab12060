/*
 * Writes VPN messages to Android's log at info level under "VpnSdk".
 */
package common

import android.util.Log

object VpnLog {
    fun log(message: String) {
        Log.i("VpnSdk", message)
    }
}
