/*
 * Holds two navigation arguments and converts them to and from a Bundle under the keys "url" and
 * "selectedTabId". url is required and must be non-null, while selectedTabId falls back to an
 * empty string when absent.
 */
package com.valvatec.page.browser

import android.os.Bundle
import androidx.navigation.NavArgs

data class BrowserFragmentArgs(
  val url: String,
  val selectedTabId: String = ""
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("url",  this.url)
    result.putString("selectedTabId",  this.selectedTabId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): BrowserFragmentArgs {
      bundle.setClassLoader(BrowserFragmentArgs::class.java.classLoader)
      val __url : String?
      if (bundle.containsKey("url")) {
        __url = bundle.getString("url")
        if (__url == null) {
          throw IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
      }
      val __selectedTabId : String?
      if (bundle.containsKey("selectedTabId")) {
        __selectedTabId = bundle.getString("selectedTabId")
        if (__selectedTabId == null) {
          throw IllegalArgumentException("Argument \"selectedTabId\" is marked as non-null but was passed a null value.")
        }
      } else {
        // Only a missing key gets the default; a key stored with null still throws above.
        __selectedTabId = ""
      }
      return BrowserFragmentArgs(__url, __selectedTabId)
    }
  }
}
