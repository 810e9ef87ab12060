/*
 * Writes debug messages to Android's log under the tag VpnSdk.
 */
package core

import android.util.Log

object SdkLog {
    fun debug(message: String) {
        Log.d("VpnSdk", message)
    }
}
