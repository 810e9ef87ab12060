/*
 * Manages a single VPN client session for the app. initVpn creates the session and registers the
 * foreground/background, network and ad-loading listeners, then connect requests pass through
 * autoConnect's chain of config, VIP, user-setting and region checks into connectVpn. The
 * singleton keeps shared mutable state (networkConnected, limitMode, adLoading,
 * reconnectOnForeground, resetPending): listeners write it, and the connect and disconnect
 * decisions read it. Going to the background schedules a delayed disconnect, and coming back
 * reconnects when that disconnect dropped a live connection. Timestamps stored in AppSettings
 * drive the expiry of auto-connect and of access after configured day counts. Until initVpn has
 * created the session, connect and permission calls do nothing or report false.
 */
package com.valvatec.vpn

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Observer
import com.valvatec.base.helper.NetworkMonitor
import e.l.e.ViewUtils.formatDate
import lib.shared.framework.remote.config.ConfigCenter
import lib.app.ads.InterstitialAdManager
import core.Analytics
import base.event.bus.EventBus
import app.common.support.logging.core.output.Logger
import core.AppScope
import core.CommonEnv
import core.ConnectedState
import core.FailedState
import core.FeatureSwitch
import core.FgBgOb
import core.LimitedRules
import support.RegionHelper
import core.VipState
import core.VpnClient
import core.VpnClientImpl
import core.AppSettings
import core.VpnState
import java.net.NetworkInterface
import java.util.Collections
import java.util.Enumeration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * VPN功能核心管理器，提供VPN权限申请、连接管理、状态监控等功能的统一入口。
 *
 * 主要功能：
 * 1. VPN权限申请和管理 - requestVpnPermission()
 * 2. VPN连接和断开控制 - connectVpn()、closeVpnConnect()
 * 3. 模式切换支持 - changeToLimitMode()、changeToGlobalMode()
 * 4. 自动VPN管理 - autoConnect()、resetAutoLink()
 * 5. 用户权限判断 - isVpnExempt()、isVpnDisabled()
 * 6. 状态监控和恢复 - refreshConnectedState()、checkAutoLinkExpiry()
 */
object VpnHelper : FgBgOb.Listener {
    /**
     * Returns the object itself, so VpnHelper.instance and VpnHelper refer to the same singleton.
     */
    val instance get() = this

    // ========== 常量定义 ==========
    private const val TAG = "VpnHelper"

    // 协程任务项
    private var autoConnectJob: Job? = null

    /**
     * Assigned only in initVpn, and only when the VPN is not disabled; every use goes through ?.
     * so calls made before that are no-ops.
     */
    private var vpnSession: VpnClient? = null

    /**
     * Non-null while a ReconnectObserver is registered: its init sets this and its close clears
     * it, so this is the guard that stops prepareRetry from registering a second observer.
     */
    private var stateObserver: Observer<VpnState>? = null
    /**
     * Set by resetAutoLink when it lifts a cleared access flag and not reset anywhere in this
     * object, so isVpnExempt stays true for the rest of the process.
     */
    private var resetPending = false
    /**
     * With 3 retries and a 60 s wait, failures seen at counts 0, 1 and 2 each schedule another
     * attempt, so the last retry starts roughly three minutes after the first failure.
     */
    private const val MAX_RETRY_COUNT = 3  // 最大重试次数
    private const val RETRY_DELAY_MS = 60000L  // 重试间隔时间(毫秒): 60秒
    /**
     * Records whether the VPN was connected when the background timer disconnected it;
     * ForegroundCheckRunnable consumes it to reconnect directly without autoConnect's checks.
     */
    private var reconnectOnForeground = false

    /**
     * Called from autoConnect just before connectVpn, so the observer sees the outcome of that
     * attempt.
     */
    private fun prepareRetry() {
        // 如果已在自动重连，忽略
        if(stateObserver != null) return

        Logger.debug(TAG, "prepare retry for autoConnect")

        // The constructor stores the observer in stateObserver, so the guard above is already set
        // before observeForever runs.
        val observer = ReconnectObserver()
        FeatureSwitch.getStateLiveData().observeForever(observer)
    }

    /**
     * Follows the VPN state after an auto-connect attempt: a connected state ends the watch, a
     * failed state schedules a delayed retry, and once the retries are used up it gives up; any
     * other state is ignored.
     */
    private class ReconnectObserver : Observer<VpnState> {
        init {
            stateObserver = this
        }

        private var retryCount = 0
        private var job: Job? = null

        /**
         * Cancels any pending retry, unregisters the observer and clears the guard, so a later
         * autoConnect can start a fresh retry cycle.
         */
        private fun close() {
            job?.cancel()
            FeatureSwitch.getStateLiveData().removeObserver(this)
            stateObserver = null
        }

        override fun onChanged(state: VpnState?) {
            when(state) {
                is ConnectedState -> {
                    Logger.debug(TAG, "autoConnect vpn success retryCount: $retryCount")
                    close()
                }
                is FailedState -> {
                    if(retryCount < MAX_RETRY_COUNT) {
                        // While a retry is still waiting, repeated failed states do not stack
                        // extra jobs; a completed job lets the next failure schedule another.
                        job?.takeIf { !it.isCompleted }?.let { return }
                        Logger.debug(TAG, "retry autoConnect vpn, count: $retryCount")
                        job = AppScope.getScope().launch {
                            delay(RETRY_DELAY_MS)
                            // Incremented after the wait whether or not a connection is tried, so
                            // retries made while offline also use up the count.
                            retryCount++

                            if(networkConnected) {
                                connectVpn()
                            } else {
                                // Clearing job lets the recursive onChanged pass the pending-job
                                // check. With no network at all, three minute-long waits raise the
                                // count to 3 and the cycle then closes.
                                job = null
                                onChanged(state)
                            }
                        }
                    } else {
                        Logger.debug(TAG, "retry autoConnect vpn fail")
                        close()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Sets the access-cleared flag once a stored timestamp is older than the configured day count
     * (default 3). That timestamp is either the close time, or the first permission request while
     * permission is still missing. For example, with 3 days, a close time T clears access once now
     * passes T + 259,200,000 ms.
     */
    private fun cleanExpiredPermissions(currentTime: Long = System.currentTimeMillis()) {
        // Nothing in this method unsets the flag; only resetAutoLink lifts it.
        if (AppSettings.isAccessCleared()) return

        val closeConfig = ConfigCenter.getConfig("vpn_control", "no_vpn_access_user_keep_clean_time")
            .getInt("day", 3)
        AppSettings.getCloseTime().takeIf { it > 0 }?.let {
            Logger.info(TAG, "closeTime: ${formatDate(it)}")
            // Multiplying by 24L makes the product a Long, so a large day count from config cannot
            // overflow Int.
            if (it + closeConfig * 24L * 60 * 60 * 1000 < currentTime)  {
                Logger.info(TAG, "close auto connect time more than config")
                AppSettings.setAccessCleared(true)
            }
        }
        AppSettings.getFirstRequestTime().takeIf { it > 0 }?.let {
            Logger.info(TAG, "firstRequestTime: ${formatDate(it)}")
            // Checking the request time clears access only for users who still lack permission; a
            // granted permission keeps this branch from firing.
            if (!AppSettings.hasVpnPermission() && it + closeConfig * 24L * 60 * 60 * 1000 < currentTime)  {
                Logger.info(TAG, "refuse permission time more than config")
                AppSettings.setAccessCleared(true)
            }
        }
    }

    /**
     * Compares the permission-grant time plus the configured day count (default 14) with now. Past
     * that deadline, an auto-connecting user who is not yet marked expired has auto-connect turned
     * off and is marked expired. Before the deadline, an expired mark is lifted and auto-connect
     * restored. For example, a grant on day 0 with 14 days expires on day 15, and raising the
     * config to 30 days afterwards restores it.
     */
    private fun checkAutoLinkExpiry(currentTime: Long = System.currentTimeMillis()) {
        val closeAutoLinkConfig = ConfigCenter.getConfig("vpn_control", "vpn_auto_link_close_time")
            .getInt("day", 14)

        AppSettings.getAgreePermissionTime().takeIf { it > 0 }?.let {
            val closeAutoLinkTime = it + closeAutoLinkConfig * 24L * 60 * 60 * 1000
            Logger.info(TAG, "agreePermissionTime: ${formatDate(it)}, closeAutoLinkTime: ${formatDate(closeAutoLinkTime)}")

            if (AppSettings.isUserAutoConnect()
                && !AppSettings.isAutoLinkExpired()
                && closeAutoLinkTime < currentTime
            ) {
                Logger.info(TAG, "close auto link by config")
                closeAutoLink(currentTime)
                AppSettings.setAutoLinkExpired(true)
            } else if (
                AppSettings.isAutoLinkExpired()
                && closeAutoLinkTime > currentTime
            ) {
                Logger.info(TAG, "reset auto link by config")
                resetAutoLink()
                AppSettings.setAutoLinkExpired(false)
            }
        }
        // Reported on every call while expired, including when no grant time is stored.
        if (AppSettings.isAutoLinkExpired()) {
            Analytics.reportEvent("vpn_user_Identity", "type" to "expired_user")
        }
    }

    /**
     * Public entry that goes straight to connectVpn, skipping autoConnect's checks and the retry
     * observer.
     */
    fun connect() = connectVpn()

    /** After the permission is granted: connects as auto-connect does. */
    fun resumeConnect() = autoConnect()

    /**
     * Asks the session to connect only while networkConnected is true; offline, nothing is sent
     * but the start action is still reported. The state label is read after the connect call, so
     * it reflects the client's state right after the request.
     */
    private fun connectVpn() {
        vpnSession?.let {
            Logger.info(TAG, "act connectVpn isLimitState: $limitMode")
            var hasSendSdk = false
            val networkName: String
            if(networkConnected) {
                hasSendSdk = it.connect()
                // The label is an empty string when none of the three state checks holds.
                networkName = FeatureSwitch.let { featureSwitch ->
                    when {
                        featureSwitch.isConnected() -> "connected"
                        featureSwitch.isDisconnected() -> "unconnect"
                        featureSwitch.isConnecting() -> "connecting"
                        else -> ""
                    }
                }
            } else {
                networkName = "no network"
            }
            if (hasSendSdk) {
                Analytics.reportValue("tem_request_to_sdk", networkName)
            }
            Analytics.reportAction("connect", FeatureSwitch.getModeLabel(), "start")
        }
    }

    /**
     * Read from config on first use and cached for the process, so later config changes have no
     * effect; the default 10 seconds becomes 10,000 ms.
     */
    private val autoCloseDelay by lazy {
        ConfigCenter.getConfig("vpn_control", "vpn_auto_close_time")
            .getInt("time", 10) * 1000L // second to millis
    }

    /**
     * Updated by LoadingAdObserver from the ad-loading event bus; the background timer skips its
     * disconnect while this is true.
     */
    private var adLoading = false

    /**
     * 前后台切换回调
     *
     * @param foreground 是否切换到前台
     */
    override fun onStateChanged(context: Context, foreground: Boolean) {
        if (foreground) {
            InterstitialAdManager.setAdState("homepage_interstitial", true)
            // The foreground check runs on the main thread one second later, while the pending
            // background disconnect is cancelled immediately below.
            Handler(Looper.getMainLooper()).postDelayed(ForegroundCheckRunnable , 1000)
            autoConnectJob?.cancel()
            autoConnectJob = null
        } else {
            // Cancelling the earlier timer means only the latest move to the background counts.
            autoConnectJob?.cancel()
            // 在后台停留一段时间后断开连接，正在加载广告时除外
            autoConnectJob = AppScope.getScope().launch {
                delay(autoCloseDelay)
                // Both flags are read only after the wait; if an ad is loading at that moment, no
                // disconnect happens and none is rescheduled.
                if(!FgBgOb.isForeground()) {
                    if (!adLoading) {
                        // Captured before disconnecting, so the foreground check can tell a
                        // connection the timer dropped from one that was already down.
                        reconnectOnForeground = FeatureSwitch.isConnected()
                        closeVpnConnect("change to backstage")
                    }
                }
            }
        }
    }

    /**
     * Without a session the disconnect is skipped, but the close event is still reported, using
     * the inverse of limitMode as its value.
     */
    fun closeVpnConnect(from: String) {
        Logger.info(TAG, "closeVpnConnect by $from")
        vpnSession?.disconnect()
        Analytics.reportValue("tem_close_connection", (!limitMode).toString())
    }

    /**
     * Starts in limited mode. Within this object it is read only by isLimitMode and by the log and
     * analytics calls.
     */
    private var limitMode = true

    /**
     * Auto-connect is off unless config gives exactly 1; when the value is missing it falls back
     * to 0.
     */
    private fun isAutoConnectEnabled(): Boolean {
        val cfg  = ConfigCenter.getConfig("vpn_control", "vpn_status")
        return cfg.getInt("auto_connect", 0) == 1
    }

    // 判断应用是否安装在外部存储上
    private val externalInstallCheck by lazy {
        // Computed once per process; if the package lookup fails, the result stays false.
        val pm = CommonEnv.getContext().packageManager
        var onExternalStorage = false
        try {
            val info = pm.getApplicationInfo(CommonEnv.getContext().packageName, 0)
            // Kotlin's infix and binds tighter than !=, so this tests (flags and
            // FLAG_EXTERNAL_STORAGE) != 0.
            onExternalStorage = info.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0

            // A native library path under /mnt/asec is also treated as an external install.
            // An app without native libraries has no such path.
            if (info.nativeLibraryDir?.contains("/mnt/asec") == true) {
                onExternalStorage = true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        onExternalStorage
    }

    /**
     * Forwards to the lazy value, so the package manager is queried at most once.
     */
    private val isExternalInstall: Boolean
        get() = externalInstallCheck

    // 标记当前网络状态
    private var networkConnected = false

    /**
     * Registered in initVpn. Until its first callback networkConnected stays false, so connectVpn
     * sends nothing before the monitor reports a connection.
     */
    private val networkListener = object : NetworkMonitor.Listener {
        override fun onDisconnected() {
            Logger.info(TAG, "net onDisconnected")
            networkConnected = false
        }
        override fun onConnected(type: String) {
            Logger.info(TAG, "net onConnected type=" + type)
            networkConnected = true
            // Every network reconnect triggers an auto-connect attempt, which still goes through
            // all of autoConnect's checks.
            autoConnect("net connected")
        }
    }

    /**
     * True below API 21, for an external install, or when the config status is 0; status defaults
     * to 1, so missing config leaves the VPN enabled.
     */
    fun isVpnDisabled(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || isExternalInstall
                || ConfigCenter.getConfig("vpn_control", "vpn_status").getInt("status", 1) == 0

    /**
     * Payloads that are not Boolean are logged and ignored, leaving adLoading unchanged.
     */
    private object LoadingAdObserver : Observer<Any> {
        override fun onChanged(t: Any?) {
            Log.i(TAG, "loading ad state change -> $t")

            (t as? Boolean)?.let {
                adLoading = it
            }
        }
    }

    /**
     * The foreground listener is added even when the VPN is disabled, so onStateChanged still
     * runs; with no session its connect paths do nothing. A disabled VPN also marks access as
     * cleared, which makes isVpnExempt true.
     */
    fun initVpn(context: Context) {
        FgBgOb.addListener(this)
        if (isVpnDisabled()) {
            Log.d(TAG, "initVpn return by vpn disable")
            AppSettings.setAccessCleared(true)
            return
        }
        Log.d(TAG, "initVpn")

        VpnClientImpl()
            .apply {
            // vpnSession is assigned only after this block, so anything these calls trigger
            // straight away still sees no session.
            checkAutoLinkExpiry()
            cleanExpiredPermissions()
            setup(context)
            EventBus.get("bus_key_loading_ad").observeForever(LoadingAdObserver)
            NetworkMonitor.addListener(networkListener)
        }.let { vpnSession = it }
    }


    /**
     * Acts only when the VPN is disconnected. If the background timer dropped a live connection,
     * it reconnects directly and clears the flag; otherwise it goes through autoConnect's checks.
     */
    private object ForegroundCheckRunnable : Runnable {
        override fun run() {
            if (FeatureSwitch.isDisconnected()) {
                if (reconnectOnForeground) {
                    connectVpn()
                    reconnectOnForeground = false
                } else {
                    autoConnect("back to foreground")
                }
            }
        }

    }

    fun isLimitMode(): Boolean {
        return limitMode
    }

    /**
     * True once access is cleared, after a reset earlier in this process, or for US users.
     */
    fun isVpnExempt(): Boolean {
        return AppSettings.isAccessCleared() || resetPending || RegionHelper.isUsUser()
    }

    /**
     * Turns auto-connect back on and zeroes the close time. Only when access had been cleared does
     * it lift that flag and set resetPending, so the user stays exempt for this process even
     * though the stored flag is now false.
     */
    fun resetAutoLink() {
        AppSettings.let {
            it.setUserAutoConnect(true)
            it.setAutoLinkCloseTime( 0)
            if (it.isAccessCleared()) {
                resetPending = true
                it.setAccessCleared(false)
            }
        }
    }

    /**
     * Passes the activity result on to the session; before initVpn has created one, nothing
     * happens.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        vpnSession?.onActivityResult(requestCode, resultCode)
    }

    /**
     * Without a session the callback gets false at once. The first-request time is stamped only
     * once, right after the request call returns. In the result handler the caller's callback runs
     * before the permission is stored. Only the first grant stamps the grant time, and that grant
     * resets auto-link if access had been cleared.
     */
    fun requestVpnPermission(activity: Activity, callback: (Boolean) -> Unit) {
        val session = vpnSession
        if (session == null) {
            callback(false)
        } else {
            session.requestPermission(activity) { granted: Boolean ->
                callback.invoke(granted)
                AppSettings.let {
                    it.setVpnPermission(granted)
                    if (granted && it.getAgreePermissionTime() <= 0) {
                        it.setAgreePermissionTime(System.currentTimeMillis())
                        if (it.isAccessCleared()) {
                            resetAutoLink()
                        }
                    }
                }
            }
            AppSettings.let { config ->
                if (config.getFirstRequestTime() <= 0) {
                    config.setFirstRequestTime(System.currentTimeMillis())
                }
            }
        }
    }

    fun setLimitMode(limit: Boolean) {
        limitMode = limit
    }

    /**
     * The checks run in order and the first one that fails returns: config switch, a connection
     * already in progress, VIP, user setting, China, US; the last four report their reason. Only
     * when no tun0 or ppp0 interface is up does it arm the retry observer and connect.
     */
    fun autoConnect(from: String = "authorize") {
        Logger.info(TAG, "autoConnect called by $from")
        if (!isAutoConnectEnabled()) {
            Logger.info(TAG, "autoConnect interrupt by configAutoConnect close")
            return
        }

        if (FeatureSwitch.isConnecting()) {
            Logger.info(TAG, "autoConnect interrupt by already connecting")
            return
        }

        if (VipState.isVip()) {
            Logger.info(TAG, "autoConnect interrupt by vip user")
            Analytics.report("connect", "limited_state", "fail", "vip_user")
            return
        }

        if (!AppSettings.isUserAutoConnect()) {
            Logger.info(TAG, "autoConnect interrupt by userAutoConnect close")
            Analytics.report("connect", "limited_state", "fail", "user_close")
            return
        }

        if (RegionHelper.getCountryCode() == "CN") {
            Logger.info(TAG, "autoConnect interrupt by China")
            Analytics.report("connect", "limited_state", "fail", "china_user")
            return
        }

        if (RegionHelper.isUsUser()) {
            Logger.info(TAG, "autoConnect interrupt by US user")
            Analytics.report("connect", "limited_state", "fail", "american_user")
            return
        }

        if (!hasVpnInterface()) {
            prepareRetry()
            connectVpn()
        } else if (!FeatureSwitch.isConnected()) {
            Logger.info(TAG, "autoConnect interrupt by other vpn connected")
            Analytics.report("connect", "limited_state", "fail", "vpn_exist")
        }
    }

    /**
     * Sets the flag first. When not connected it starts a new connection; otherwise it moves the
     * live session to global mode without reconnecting.
     */
    fun changeToGlobalMode() {
        Logger.info(TAG, "changeToGlobalMode")
        Analytics.reportAction("connect", "change_to_unlimited")
        limitMode = false
        if (!FeatureSwitch.isConnected()) {
            connectVpn()
        } else {
            vpnSession?.setGlobalMode()
        }
    }

    /**
     * A fresh rule set is built by LimitedRules.create on each switch to limited mode while
     * connected.
     */
    fun changeToLimitMode() {
        Logger.info(TAG, "changeToLimitMode")
        Analytics.reportAction("connect", "change_to_limited")
        limitMode = true
        if (!FeatureSwitch.isConnected()) {
            connectVpn()
        } else {
            vpnSession?.setLimitedMode(LimitedRules.create())
        }
    }

    /**
     * Looks for an interface named tun0 or ppp0 that is up and has at least one address; a null
     * list or any exception yields false.
     */
    fun hasVpnInterface(): Boolean {
        try {
            val networkInterfaces: Enumeration<NetworkInterface>? = NetworkInterface.getNetworkInterfaces()
            if (networkInterfaces != null) {
                val ifs: List<NetworkInterface> = Collections.list(networkInterfaces)
                for (ni in ifs) {
                    if (!ni.isUp) continue
                    val ifcs = ni.interfaceAddresses
                    if (ifcs.isEmpty()) continue
                    if ((ni.name == "tun0")||(ni.name == "ppp0")) {
                        return true
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Turns off auto-connect and stores the given time as the close time; checkAutoLinkExpiry
     * passes its own current time.
     */
    fun closeAutoLink(currentTime: Long) {
        AppSettings.let {
            it.setUserAutoConnect(false)
            it.setAutoLinkCloseTime(currentTime)
        }
    }

    // ========== 对外公开方法 ==========

    /**
     * 启动VPN连接的入口方法
     * 已获得VPN权限时直接连接，否则先申请权限，获得权限后再连接
     * @param activity 用于申请权限的Activity
     */
    fun startVpnFlow(activity: Activity) {
        // refreshConnectedState also records the permission, so a prepared session connects at
        // once; otherwise connecting waits for a grant, and a denial does nothing further.
        if (refreshConnectedState()) {
            connectVpn()
            return
        }
        requestVpnPermission(activity) { hasPermission ->
            if (hasPermission) {
                connectVpn()
            }
        }
    }

    /**
     * 获取当前VPN会话ID，用于统计和日志记录
     * @return VPN会话ID字符串，未初始化或无会话ID时返回"0"
     */
    fun getSessionId(): String = vpnSession?.getSessionId() ?: "0"

    /**
     * 刷新VPN权限状态
     * 检查VPN是否已获得授权并更新本地记录
     * @return 是否已获得VPN权限
     */
    fun refreshConnectedState(): Boolean = vpnSession?.let {
        // isPrepared's result is both returned and stored as the permission flag, and the first
        // true result stamps the grant time that checkAutoLinkExpiry counts from; without a
        // session it returns false and leaves settings unchanged.
        it.isPrepared().also { connected ->
            AppSettings.let { config ->
                config.setVpnPermission(connected)
                if (connected && config.getAgreePermissionTime() <= 0) {
                    config.setAgreePermissionTime(System.currentTimeMillis())
                }
            }
        }
    } ?: false
}
