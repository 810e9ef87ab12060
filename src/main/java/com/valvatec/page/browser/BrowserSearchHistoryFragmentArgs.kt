/*
 * Converts the one required navigation argument, url, between a Bundle and this typed form;
 * toBundle and fromBundle use the same "url" key, so a value round-trips unchanged.
 */
package com.valvatec.page.browser

import android.os.Bundle
import androidx.navigation.NavArgs

data class BrowserSearchHistoryFragmentArgs(
    val url: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("url", this.url)
        return result
    }

    companion object {

        @JvmStatic
        fun fromBundle(bundle: Bundle): BrowserSearchHistoryFragmentArgs {
            // Sets the class loader before reading; a missing key and a stored null both throw
            // IllegalArgumentException instead of producing a url.
            bundle.setClassLoader(BrowserSearchHistoryFragmentArgs::class.java.classLoader)
            val __url : String?
            if (bundle.containsKey("url")) {
                __url = bundle.getString("url")
                if (__url == null) {
                    throw IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
            }
            return BrowserSearchHistoryFragmentArgs(__url)
        }
    }
}
