/*
 * Runs the VPN service on top of the base VPN service class, supplying its notification views, app
 * lists and the intent that reopens MainActivity. On creation it starts watching an event bus flag
 * for ad loading. It also launches a loop that stops the VPN once the main app process is gone and
 * no ad is loading. onDestroy removes the observer and cancels that loop, which is why both are
 * kept in fields.
 */
package com.valvatec.vpn.impl

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import androidx.lifecycle.Observer
import com.miderex.sdk.AppVpnService
import com.valvatec.R
import com.valvatec.page.activity.MainActivity
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import core.AppScope
import base.event.bus.EventBus

class VpnAppService : AppVpnService() {

    /**
     * Holds the last Boolean seen on the loading-ad bus key. While it is true, the watchdog keeps
     * the VPN running.
     */
    private var loadingAd = false

    // Kept so that onDestroy can release them.
    private var loadingAdObserver: Observer<Any>? = null
    private var watchdog: Job? = null

    private lateinit var customBigContentView: RemoteViews
    private lateinit var customContentView: RemoteViews

    private fun createRemoteViews(): RemoteViews =
        RemoteViews(packageName, R.layout.layout_vpn_notification)

    override val userWhiteListApps: List<String> get() {
        return arrayListOf()
    }

    override val userBlackListApps: List<String> get() {
        return listOf()
    }

    /**
     * Builds a fresh RemoteViews on each call and keeps the latest one in the field.
     */
    override fun getCustomBigContentView(isVpnConnected: Boolean): RemoteViews {
        customBigContentView = createRemoteViews()
        return customBigContentView
    }

    override fun getCustomContentView(isVpnConnected: Boolean): RemoteViews {
        customContentView = createRemoteViews()
        return customContentView
    }

    override val smallIcon: Int get() = R.mipmap.ic_launcher
    override fun onNotificationUpdate(
        isVpnConnected: Boolean,
        duration: Long?,
        uploadSpeed: Long?,
        downloadSpeed: Long?,
        countryName: String?,
        groupId: Int,
    ) {
    }

    override fun getPreloadAdsDomain(): List<String> {
        return listOf()
    }

    override fun getConfigureIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("source", 10010)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Each call uses a random request code from 0 to 999.
        return PendingIntent.getActivity(
            this,
            Random.nextInt(1000),
            intent,
            0
        )
    }

    override fun showKeepAliveNotification(
        pendingIntent: PendingIntent?,
        content: String,
        oneShot: Boolean,
    ) {
        // Any Throwable from the base notification call is caught and dropped, so it does not
        // reach the caller.
        try {
            super.showKeepAliveNotification(pendingIntent, content, oneShot)
        } catch (e: Throwable) {
        }
    }

    override fun showStoppingNotification(pendingIntent: PendingIntent?) {
        try {
            super.showStoppingNotification(pendingIntent)
        } catch (e: Throwable) {
        }
    }

    override fun onCreate() {
        Log.i("VpnAppService", "onCreate")
        super.onCreate()
        // Values that are not Boolean are logged but leave loadingAd unchanged.
        EventBus.get("bus_key_loading_ad").observeForever(Observer<Any> {
            Log.i("VpnAppService", "loading ad state change -> $it")
            if (it is Boolean) {
                loadingAd = it
            }
        }.also { loadingAdObserver = it })
        // Stop the VPN once the main process is gone, unless an ad is still loading.
        watchdog = AppScope.scope().launch {
            while (isActive) {
                // Checks every 10 seconds, and the first check comes 10 seconds after onCreate.
                delay(10 * 1000)
                if (!isMainProcessRunning() && !loadingAd) {
                    stopVpnConnection()
                    // Cancels this coroutine so the loop ends after stopping the VPN once.
                    cancel()
                }
            }
        }
    }

    override fun onDestroy() {
        loadingAdObserver?.let { EventBus.get("bus_key_loading_ad").removeObserver(it) }
        watchdog?.cancel()
        super.onDestroy()
    }

    override fun onRunningStateUpdate(state: Int) {
        super.onRunningStateUpdate(state)
        Log.i("VpnAppService", "onRunningStateUpdate: $state")
    }

    suspend fun isMainProcessRunning(): Boolean {
        return withContext(Dispatchers.IO) {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val appProcesses = activityManager?.runningAppProcesses
            // A null ActivityManager or process list returns false, which the watchdog treats as
            // the main process being gone. The main process is the one named exactly packageName,
            // so a process with a suffix such as packageName:vpn does not count.
            val processNames = appProcesses?.map { it.processName } ?: return@withContext false
            Log.v("VpnAppService", "isMainProcessExist -> $processNames")
            processNames.contains(packageName)
        }
    }
}
