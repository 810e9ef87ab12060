package lib.app.ads

import android.app.Activity
import android.view.ViewGroup

/**
 * Stand-in for the ad SDK, which isn't here: no ad ever loads, so every placement reports "not
 * ready" unless a test calls [makeReady]. A ready ad that is shown counts as watched, once.
 */
object InterstitialAdManager {
    private val ready = HashSet<String>()
    private val flags = HashMap<String, Boolean>()

    /** For tests: the ad of [placement] has loaded. */
    fun makeReady(placement: String) {
        ready += placement
    }

    fun preload(placement: String) {}
    fun loadAd(placement: String) {}
    fun release(placement: String) {
        ready -= placement
    }

    fun isLoaded(placement: String) = placement in ready
    fun isReady(placement: String) = placement in ready

    fun setFlag(key: String, value: Boolean) {
        flags[key] = value
    }

    fun getFlag(key: String, default: Boolean) = flags[key] ?: default
    fun setAdState(placement: String, enabled: Boolean) = setFlag(placement, enabled)

    /** Shows the reward video if one is ready; watching it to the end earns the reward. */
    suspend fun showRewardAd(activity: Activity, placement: String, scene: String, onReward: () -> Unit) {
        if (ready.remove(placement)) onReward()
    }

    fun showInterstitial(placement: String) = ready.remove(placement)

    /** The loaded native ad of [placement], or null. */
    fun getAd(placement: String): Any? = placement.takeIf { it in ready }

    fun showAd(ad: Any, container: ViewGroup, scene: String, onClose: () -> Unit) {
        ready.remove(ad)
    }
}
