/*
 * Saves the install referrer and fetches it when none is given. onReferrerReceived is the only
 * entry point: a non-empty referrer is saved at once, while a missing one opens a connection to
 * the Play Store's install-referrer service, and the answer is saved from its callback later. Only
 * one instance exists, reached through getInstance.
 */
package common

import android.os.RemoteException
import app.common.support.logging.core.output.Logger
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import core.CommonEnv

/**
 * Keeps the install referrer (where the Play Store says this install came from) in the
 * "install_referrer" preferences. The install broadcast hands it over; when that broadcast carries
 * none, it is asked of the Play Store's install-referrer service.
 */
class ReferrerManager private constructor() {

    fun onReferrerReceived(referrer: String?) {
        // Null and "" both count as missing and trigger the service lookup.
        if (referrer.isNullOrEmpty()) fetchFromPlayStore() else save(referrer)
    }

    private fun save(referrer: String) {
        // apply() writes in the background, and each save replaces the previous referrer under the
        // same key.
        CommonEnv.getContext().getSharedPreferences(PREFS, 0).edit().putString(KEY_REFERRER, referrer).apply()
        Logger.d(TAG, "install referrer: $referrer")
    }

    private fun fetchFromPlayStore() {
        // Each lookup builds its own client, which the setup callback closes.
        val client = InstallReferrerClient.newBuilder(CommonEnv.getContext()).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        // An empty answer is not saved, so any referrer already stored stays.
                        client.installReferrer.installReferrer?.takeIf { it.isNotEmpty() }?.let { save(it) }
                    } catch (e: RemoteException) {
                        Logger.e(TAG, "install referrer service failed: $e")
                    }
                } else {
                    Logger.d(TAG, "install referrer service answered $responseCode")
                }
                // Reached after success, after a RemoteException and after a non-OK code alike, so
                // the connection is ended in every case.
                client.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    companion object {
        private const val TAG = "ReferrerManager"
        private const val PREFS = "install_referrer"
        private const val KEY_REFERRER = "referrer"
        private val instance = ReferrerManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
