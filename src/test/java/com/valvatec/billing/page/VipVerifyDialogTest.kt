/*
 * Checks the purchase verification dialog on the activity supplied by GuideScreens. show opens the
 * dialog with a callback that records each result, and it executes pending fragment transactions
 * so the view exists at once. The dialog spins and cannot be cancelled while verifying, offers a
 * retry when unpaid, and reports true or false only as it closes.
 */
package com.valvatec.billing.page

import android.view.View
import androidx.core.view.isVisible
import com.valvatec.R
import com.valvatec.page.start.GuideScreens
import core.Subscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VipVerifyDialogTest {
    private val app = GuideScreens()
    private val results = mutableListOf<Boolean>()

    private fun show() = VipVerifyDialog().setPageFrom("install_sub_page").also {
        it.show(app.activity.supportFragmentManager) { ok -> results += ok }
        // show commits asynchronously, so without executing pending transactions requireView would
        // fail right after it.
        app.activity.supportFragmentManager.executePendingTransactions()
    }

    @Test
    fun spinsWhileVerifyingOffersARetryWhenUnpaidAndHandsTheResultOnWhenItCloses() {
        val dialog = show()
        val view = dialog.requireView()
        assertTrue(view.findViewById<View>(R.id.layout_loading).isVisible)
        assertFalse(dialog.isCancelable)
        app.idle()
        assertFalse(view.findViewById<View>(R.id.layout_loading).isVisible)
        assertTrue(view.findViewById<View>(R.id.layout_re_verify).isVisible)
        assertTrue(dialog.isCancelable)
        assertEquals(emptyList<Boolean>(), results)

        // Marking the subscription as paid makes the retry's verification succeed.
        Subscription.setSubscribedForTest(true)
        view.findViewById<View>(R.id.btn_re_verify).performClick()
        assertTrue(view.findViewById<View>(R.id.layout_loading).isVisible)
        app.idle()
        // A successful verify removes the dialog and passes true, once.
        assertNull(app.activity.supportFragmentManager.findFragmentByTag("VipVerifyDialog"))
        assertEquals(listOf(true), results)
    }

    @Test
    fun closingAnUnverifiedPurchaseReportsFalse() {
        val dialog = show()
        app.idle()
        // Cancelling after a failed verify reports false.
        dialog.dialog!!.cancel()
        app.idle()
        assertEquals(listOf(false), results)
    }
}
