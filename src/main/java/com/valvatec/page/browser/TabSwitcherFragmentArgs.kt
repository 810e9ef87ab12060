/*
 * Carries the id of the tab to highlight into the tab switcher as a Bundle under the key
 * "selectedTabId". In fromBundle, a missing key yields an empty string, while a key present with a
 * null value throws IllegalArgumentException.
 */
package com.valvatec.page.browser

import android.os.Bundle
import androidx.navigation.NavArgs

data class TabSwitcherFragmentArgs(
    val selectedTabId: String = ""
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("selectedTabId", this.selectedTabId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TabSwitcherFragmentArgs {
            bundle.classLoader = TabSwitcherFragmentArgs::class.java.classLoader
            val __selectedTabId : String
            if (bundle.containsKey("selectedTabId")) {
                __selectedTabId = bundle.getString("selectedTabId") ?:
                        throw IllegalArgumentException("Argument \"selectedTabId\" is marked as non-null but was passed a null value.")
            } else {
                __selectedTabId = ""
            }
            return TabSwitcherFragmentArgs(__selectedTabId)
        }
    }
}
