package com.lib.browser.page

import android.os.Bundle
import androidx.navigation.NavArgs

/** Opens a page in the in-app browser (action_to_browser), with where it was opened from. */
data class BrowserFragmentArgs(val url: String, val from: String, val source: Int) : NavArgs {
    fun toBundle() = Bundle().apply {
        putString("url", url)
        putString("from", from)
        putInt("source", source)
    }
}
