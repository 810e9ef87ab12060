/*
 * Gives an uppercase country code from the SIM, or else the default locale's country, and checks
 * it against US; the companion exposes one shared instance.
 */
package support

import android.content.Context
import android.telephony.TelephonyManager
import core.CommonEnv
import java.util.Locale

/** The user's country: the SIM's, else the one of the device's locale. */
class RegionHelper private constructor() {
    companion object {
        val instance = RegionHelper()
        val config get() = instance

        fun getCountryCode() = instance.countryCode()

        fun isUsUser() = instance.isUs()
    }

    fun countryCode(): String {
        val telephony = CommonEnv.getContext().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // An empty SIM code falls back too, so a device with no SIM and the locale en_US gives
        // "US".
        return telephony?.simCountryIso?.takeIf { it.isNotEmpty() }?.uppercase(Locale.US) ?: Locale.getDefault().country
    }

    fun isUs() = countryCode() == "US"
}
