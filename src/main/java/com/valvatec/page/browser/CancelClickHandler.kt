/*
 * Serves as the clear dialog's negative-button callback, logging the cancel action and ignoring
 * the view.
 */
package com.valvatec.page.browser

import android.view.View
import core.Analytics

object CancelClickHandler : (View) -> Unit {
    fun trackCancel(view: View) {
        Analytics.trackAction("cancel", "browser_search_history_clear", "cancel")
    }

    override fun invoke(view: View) {
        trackCancel(view)
    }

}
