package common

import com.miderex.core.BaseVpnService
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hosts that the service resolves through the tunnel. Its type follows the host mode that the
 * service was bound with: 2 with a white list (modes 101 and 102), 1 with the bypass list.
 */
class VpnDns {
    val hardRemoteDnsList: MutableList<String> = CopyOnWriteArrayList()

    fun dnsType() = if (BaseVpnService.usePassHost || BaseVpnService.useTransparent) 2 else 1

    companion object {
        @JvmField
        val INSTANCE = VpnDns()
    }
}
