package core

import z1.ConfigManager

object VpnSettings {
    // 2 keeps only the allowed apps in the tunnel; any other value keeps the disallowed apps out.
    fun splitMode(): Int = ConfigManager.instance.preferences().getInt("splitMode", 0)
}
