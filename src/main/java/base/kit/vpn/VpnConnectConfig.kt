package base.kit.vpn

/** The connect options of the VPN facade interface com.valvatec.vpn.VpnService, which nothing implements. */
class VpnConnectConfig
