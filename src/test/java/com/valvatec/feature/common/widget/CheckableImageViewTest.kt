/*
 * Checks CheckableImageView with a StateListDrawable that shows one color when checked and another
 * otherwise. A click toggles isChecked, the drawable state then carries or drops state_checked,
 * the drawable's current layer follows it, and the change listener hears each new value. Without a
 * listener the view is not clickable and a click changes nothing.
 */
package com.valvatec.feature.common.widget

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckableImageViewTest {
    private val on = ColorDrawable(0xFF43A047.toInt())
    private val off = ColorDrawable(0xFF9E9E9E.toInt())

    private fun view() = CheckableImageView(RuntimeEnvironment.getApplication()).apply {
        setImageDrawable(StateListDrawable().apply {
            // StateListDrawable picks the first matching state set, and an empty set matches any
            // state, so the checked entry must be added before it.
            addState(intArrayOf(android.R.attr.state_checked), on)
            addState(intArrayOf(), off)
        })
    }

    @Test
    fun aTapTogglesItTheCheckedStateFollowsAndTheListenerHearsIt() {
        val view = view()
        val heard = mutableListOf<Boolean>()
        // Records each checked value in order, so two clicks give true then false.
        view.setOnCheckChangedListener { _, checked -> heard += checked }

        view.performClick()
        assertTrue(view.isChecked)
        assertTrue(view.drawableState.contains(android.R.attr.state_checked))
        assertEquals(on, view.drawable.current)

        view.performClick()
        assertFalse(view.isChecked)
        assertEquals(off, view.drawable.current)
        assertEquals(listOf(true, false), heard)
    }

    @Test
    fun withoutAListenerATapChangesNothing() {
        val view = view()
        view.setOnCheckChangedListener { _, _ -> }
        // Setting a listener and then clearing it leaves the view not clickable, so the click has
        // no effect.
        view.setOnCheckChangedListener(null)
        assertFalse(view.isClickable)
        view.performClick()
        assertFalse(view.isChecked)
    }
}
