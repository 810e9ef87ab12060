package core

object DefaultConfig {
    // The log host when the log config names none: the "vpn.log.host" setting, else this machine.
    fun defaultHost(): String = System.getProperty("vpn.log.host") ?: "http://localhost"
}
