package z1

/** The app's controller, told when a start fails and when the service is to be restarted. */
interface VpnServiceController {
    fun onVpnFailed()
    fun onRestart()
}
