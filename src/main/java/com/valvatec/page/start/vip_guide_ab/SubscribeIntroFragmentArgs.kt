/*
 * Converts the subscribe intro screen's two navigation arguments, a mode number and an
 * only-subscription flag, between a Bundle and a typed value. toBundle writes them under "mode"
 * and "only_sub", and fromBundle reads the same keys back, so the two methods must use matching
 * keys.
 */
package com.valvatec.page.start.vip_guide_ab

import android.os.Bundle
import androidx.navigation.NavArgs

data class SubscribeIntroFragmentArgs(
    val mode: Int,
    val onlySub: Boolean
): NavArgs {
    fun toBundle() = Bundle().apply {
        putInt("mode", this@SubscribeIntroFragmentArgs.mode)
        putBoolean("only_sub", this@SubscribeIntroFragmentArgs.onlySub)
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SubscribeIntroFragmentArgs {
            bundle.setClassLoader(SubscribeIntroFragmentArgs::class.java.classLoader)
            val __mode : Int
            if (bundle.containsKey("mode")) {
                __mode = bundle.getInt("mode")
            } else {
                // Neither argument has a default, so a bundle without the key fails here instead
                // of silently yielding 0 or false.
                throw IllegalArgumentException("Required argument \"mode\" is missing and does not have an android:defaultValue")
            }

            val __onlySub : Boolean
            if (bundle.containsKey("only_sub")) {
                __onlySub = bundle.getBoolean("only_sub")
            } else {
                throw IllegalArgumentException("Required argument \"only_sub\" is missing and does not have an android:defaultValue")
            }

            return SubscribeIntroFragmentArgs(__mode, __onlySub)
        }
    }
}
