package common

import com.miderex.core.BaseVpnService
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hosts that the service resolves with the device's own DNS. Its type follows the host mode that
 * the service was bound with: 1 with the bypass list (mode 100), 0 with a white list.
 */
class LocalDns {
    val hardLocalDnsList: MutableList<String> = CopyOnWriteArrayList()

    fun dnsType() = if (BaseVpnService.usePassHost || BaseVpnService.useTransparent) 0 else 1

    companion object {
        @JvmField
        val INSTANCE = LocalDns()
    }
}
