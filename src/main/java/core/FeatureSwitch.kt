package core

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.valvatec.vpn.VpnHelper
import lib.shared.framework.remote.config.ConfigCenter

/** The VPN connection's state. A failed connect is disconnected too. */
sealed class VpnState
object VpnConnecting : VpnState()
object VpnConnected : VpnState()
open class VpnDisconnected : VpnState()
class FailedState(val code: Int) : VpnDisconnected()
typealias ConnectedState = VpnConnected

/** The VPN's state as the session reports it, and the VPN's remote switches. */
object FeatureSwitch {
    private val state = MutableLiveData<VpnState>(VpnDisconnected())
    val vpnStatus get() = this

    @Volatile
    var current: VpnState = VpnDisconnected()
        private set

    fun state(): LiveData<VpnState> = state

    fun getStateLiveData(): LiveData<VpnState> = state

    /** From any thread; on the main thread observers hear it at once. */
    fun setState(value: VpnState) {
        current = value
        if (Looper.myLooper() == Looper.getMainLooper()) state.value = value else state.postValue(value)
    }

    fun isConnected() = current is VpnConnected
    fun isConnecting() = current is VpnConnecting
    fun isDisconnected() = current is VpnDisconnected

    fun getModeLabel() = if (VpnHelper.isLimitMode()) "limited_state" else "unlimited_state"

    /** Whether the browser's blocked-site view checks the connection after switching to global mode. */
    fun isVpnCheckEnabled() = ConfigCenter.getConfig("vpn_control", "vpn_check").getInt("status", 1) == 1
}

/** Remote switch "auto_connect_config" of the VPN settings' auto-connect item (on unless the config turns it off). */
object AutoConnectConfig {
    val config get() = this
    fun isSupported() = ConfigCenter.getConfig("vpn_control", "auto_connect_config").getInt("status", 1) == 1
}

/** Remote switch of the VPN settings' mode section (safe or global), on unless the config turns it off. */
object VpnFeature {
    val feature get() = this
    fun isEnabled() = ConfigCenter.getConfig("vpn_control", "vpn_mode").getInt("status", 1) == 1
}
