package core

import android.app.Activity
import android.content.Context
import android.net.VpnService
import com.miderex.sdk.connectCoroutine
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.disconnectVpn
import com.valvatec.vpn.VpnHelper
import com.valvatec.vpn.impl.VpnAppService
import common.ApplicationScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import z1.ServerListener
import z1.VpnServiceController

/** The app's VPN session (VpnHelper holds one): connect, disconnect, modes and the VPN permission. */
interface VpnClient {
    fun connect(): Boolean
    fun disconnect()
    fun setGlobalMode()
    fun setLimitedMode(rules: LimitedRules)
    fun requestPermission(activity: Activity, callback: (Boolean) -> Unit)
    fun onActivityResult(requestCode: Int, resultCode: Int)
    fun getSessionId(): String?
    fun isPrepared(): Boolean
}

/** The hosts that go through the VPN in limited (safe) mode: the host list of the connection config. */
class LimitedRules(val hosts: List<String>) {
    companion object {
        fun create() = LimitedRules(ConnectionStore.config()?.hostList.orEmpty())
    }
}

/**
 * The session on the VPN SDK's VpnRepository, with the app's VpnAppService as the tunnel. What the
 * SDK reports goes to FeatureSwitch's state.
 */
class VpnClientImpl : VpnClient, VpnRepository.ConnectListener, VpnServiceController, ServerListener {
    private lateinit var repo: VpnRepository
    private var permissionCallback: ((Boolean) -> Unit)? = null

    fun setup(context: Context) {
        repo = VpnRepository.getInstance()
        repo.vpnServiceClazz = VpnAppService::class.java
        repo.listener = this
        repo.serviceController = this
        FeatureSwitch.setState(VpnDisconnected())
        ApplicationScope.launch { repo.addServerListener(this@VpnClientImpl) }
    }

    private fun context() = CommonEnv.getContext()

    /** False when a connect is already under way. */
    override fun connect(): Boolean {
        if (FeatureSwitch.isConnecting()) return false
        FeatureSwitch.setState(VpnConnecting)
        ApplicationScope.launch(Dispatchers.IO) { repo.connectCoroutine(context()) }
        return true
    }

    override fun disconnect() {
        if (FeatureSwitch.isDisconnected()) return
        ApplicationScope.launch(Dispatchers.IO) {
            repo.disconnectVpn(context(), 1)
            FeatureSwitch.setState(VpnDisconnected())
        }
    }

    // Host mode 100 sends all but the bypassed hosts (none) through the VPN, 101 only the listed ones.
    override fun setGlobalMode() = switchMode(100, emptyList())

    override fun setLimitedMode(rules: LimitedRules) = switchMode(101, rules.hosts)

    private fun switchMode(mode: Int, hosts: List<String>) {
        ApplicationScope.launch(Dispatchers.IO) { repo.switchHostMode(mode, hosts) }
    }

    override fun requestPermission(activity: Activity, callback: (Boolean) -> Unit) {
        val consent = VpnService.prepare(activity) ?: return callback(true)
        permissionCallback = callback
        activity.startActivityForResult(consent, REQUEST_VPN_PERMISSION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode != REQUEST_VPN_PERMISSION) return
        permissionCallback?.invoke(resultCode == Activity.RESULT_OK)
        permissionCallback = null
    }

    override fun getSessionId(): String? = ConnectStats.sessionId

    override fun isPrepared() = repo.isPrepared(context())

    // A connect without the permission: no screen is there to ask on, so it fails (code 11).
    override fun requestPermission(channel: Channel<Boolean>) {
        channel.offer(false)
    }

    override fun onConnected() {
        FeatureSwitch.setState(VpnConnected)
        if (VpnHelper.isLimitMode()) setLimitedMode(LimitedRules.create()) else setGlobalMode()
    }

    override fun onConnectFailed(code: Int) = fail(code)

    // A connect under way reports its own failure, with the SDK's code, right after this.
    override fun onVpnFailed() {
        if (!FeatureSwitch.isConnecting()) fail(0)
    }

    override fun onRestart() {}

    // One failure of an attempt is told once, though the SDK may report it twice.
    private fun fail(code: Int) {
        if (FeatureSwitch.current !is FailedState) FeatureSwitch.setState(FailedState(code))
    }

    override fun onConnectionClosed(
        txRate: Long?, rxRate: Long?, txTotal: Long?, rxTotal: Long?, host: String?, cityId: Int?,
        abbreviation: String?, vpsId: Int?, isPremium: Boolean?, stopReason: Int, duration: Long
    ) {
        // The SDK tells of a closed session late; one closing while a new one connects or runs is the old one.
        if (!FeatureSwitch.isConnecting() && repo.getRunningState() != 2) FeatureSwitch.setState(VpnDisconnected())
    }

    companion object {
        const val REQUEST_VPN_PERMISSION = 1701
    }
}
