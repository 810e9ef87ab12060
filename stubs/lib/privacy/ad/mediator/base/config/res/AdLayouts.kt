package lib.privacy.ad.mediator.base.config.res

import com.valvatec.R

/** Stand-in for the ad SDK's layouts (the SDK isn't here): the full-screen native ad's screen. */
object AdLayouts {
    val fullNativeAd = R.layout.ad_full_native
}
