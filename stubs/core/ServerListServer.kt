// Stand-in for the VPN server-list server. It serves the AllServers2 json that it is given: the
// file that the "vpn.servers" setting names, else servers.json in the app's files folder.
package core

import android.content.Context
import java.io.File

object ServerListServer {
    fun fetch(context: Context): String? =
        File(System.getProperty("vpn.servers") ?: File(context.filesDir, "servers.json").path)
            .takeIf { it.isFile }?.readText()
}
