/*
 * Checks two consent dialogs shown on the GuideScreens activity. The privacy and terms dialog must
 * bold its first paragraph and hold two clickable links that start view intents. It must also pass
 * itself to each button's callback while staying open. The app name notice must run its callback
 * once and remove itself on confirm.
 */
package com.valvatec.common.dialog

import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.widget.TextView
import com.valvatec.R
import com.valvatec.page.start.GuideScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentDialogsTest {
    private val app = GuideScreens()
    /**
     * A getter, so the fragment manager is read from the current activity each time.
     */
    private val fm get() = app.activity.supportFragmentManager

    @Test
    fun privacyAndTermsShowsABoldFirstParagraphTwoLinksAndHandsEachButtonTheDialog() {
        val clicks = mutableListOf<Pair<String, BaseDialog>>()
        val dialog = PrivacyAndTermDialog()
            .setPositiveClick { clicks += "yes" to it }
            .setNegativeClick { clicks += "no" to it }
        dialog.show(fm, "privacy")
        app.idle()
        val content = dialog.requireView().findViewById<TextView>(R.id.content)
        val text = content.text as Spanned
        val first = app.activity.getString(R.string.privacy_term_content_1)
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        // The bold span runs from 0 to one short of the first paragraph's length, so for a
        // 40-character paragraph it ends at 39.
        assertEquals(0 to first.length - 1, text.getSpanStart(bold) to text.getSpanEnd(bold))
        // Sorted by start, so the links are compared in text order: privacy first, terms second.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《Privacy Policy》", "《Terms of Use》"), links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })

        // Each click is followed at once by reading the next started activity, pairing every link
        // with the intent it sent.
        val opened = links.map {
            it.onClick(content)
            shadowOf(app.activity).nextStartedActivity
        }
        assertEquals(listOf(Intent.ACTION_VIEW), opened.map { it.action }.distinct())
        assertEquals(listOf("https://www.vaultapp.example/privacy", "https://www.vaultapp.example/term"), opened.map { it.dataString })

        // No is clicked before yes, so the recorded order shows each button fired its own
        // callback.
        dialog.requireView().findViewById<TextView>(R.id.no).performClick()
        dialog.requireView().findViewById<TextView>(R.id.yes).performClick()
        assertEquals(listOf("no", "yes"), clicks.map { it.first })
        clicks.forEach { assertSame(dialog, it.second) }
        // Back and the buttons leave the closing to the caller.
        assertTrue(PrivacyAndTermDialog.BackKeyListener.onKey(dialog.dialog, KeyEvent.KEYCODE_BACK, null))
        assertTrue(dialog.dialog!!.isShowing)
    }

    @Test
    fun appNameNoticeConfirmClosesAndCallsBack() {
        var confirmed = 0
        val dialog = ChangAppNameDialog().setPositiveClick { confirmed++ }
        dialog.show(fm, "name")
        app.idle()
        app.tap(dialog.requireView().findViewById(R.id.dialog_confirm))
        assertEquals(1, confirmed)
        // Confirm removes the dialog's fragment, so its tag no longer resolves.
        assertEquals(null, fm.findFragmentByTag("name"))
    }
}
