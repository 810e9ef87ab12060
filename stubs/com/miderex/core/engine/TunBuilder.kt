// Stand-in for the tun interface: VpnService.Builder and its establish(), which need the device's
// VPN driver. It checks and keeps what the service configures; establish() hands back a descriptor
// of a plain file in the app's cache, which plays the tun device.
package com.miderex.core.engine

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.File

class TunBuilder(private val context: Context) {
    var session: String? = null
    var mtu = 0
    var allowBypass = false
    val addresses = ArrayList<String>()
    val routes = ArrayList<String>()
    val allowedApps = ArrayList<String>()
    val disallowedApps = ArrayList<String>()

    fun setSession(session: String) = apply { this.session = session }

    fun setMtu(mtu: Int) = apply { this.mtu = mtu }

    fun addAddress(address: String, prefixLength: Int) = apply { addresses += "$address/$prefixLength" }

    fun addRoute(route: String) = apply { routes += route }

    fun allowBypass() = apply { allowBypass = true }

    // As on the device, an app that is not installed throws NameNotFoundException.
    fun addAllowedApplication(packageName: String) = apply {
        context.packageManager.getApplicationInfo(packageName, 0)
        allowedApps += packageName
    }

    fun addDisallowedApplication(packageName: String) = apply {
        context.packageManager.getApplicationInfo(packageName, 0)
        disallowedApps += packageName
    }

    fun establish(): ParcelFileDescriptor {
        val tun = File(context.cacheDir, "tun")
        established = this
        return ParcelFileDescriptor.open(
            tun,
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
        )
    }

    companion object {
        // The settings of the tun as it was last established.
        @Volatile
        var established: TunBuilder? = null
    }
}
