/*
 * Hosts a minimal BasePage subclass inside MainActivity's navigation host and checks the behaviour
 * the base class gives every page. It covers a page-view event under pageName, navigation allowed
 * only while the page's own destination is current, and back handling that first hides the soft
 * keyboard. It also checks the cube and fade animation properties of the page's root
 * AnimatorLayout. openThePage swaps in a two-destination graph before each test, and idle drains
 * the main looper after every navigation so the NavController state is settled before it is read.
 */
package com.valvatec.feature.xlab.page

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.lib.mvvm.vm.AndroidViewModel
import com.valvatec.R
import com.valvatec.feature.common.widget.AnimatorLayout
import com.valvatec.page.activity.MainActivity
import core.Analytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BasePageTest {
    /** A page as the app would write one: its layout, name and destination. */
    class NotesPage : BasePage<AndroidViewModel>() {
        override val navigateId = PAGE
        override fun layoutId() = android.R.layout.simple_list_item_1
        override fun pageName() = "notes"
        /**
         * Adds an EditText with R.id.title so the back-press test has a view that can take focus
         * and the keyboard.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            (view as ViewGroup).addView(EditText(context).apply { id = R.id.title })
        }
    }

    companion object {
        /**
         * PAGE hosts NotesPage and NEXT hosts a plain Fragment, both on existing resource ids.
         */
        val PAGE = R.id.mainFragment
        val NEXT = R.id.passwordFragment
    }

    private lateinit var activity: MainActivity
    private lateinit var nav: NavController

    /**
     * Read afresh on every use, so it returns the fragment hosted now rather than one captured
     * earlier.
     */
    private val page get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.fragments.first() as NotesPage

    @Before
    fun openThePage() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val fragments = nav.navigatorProvider.getNavigator(FragmentNavigator::class.java)
        // The activity's own graph is replaced so the test controls exactly two destinations,
        // starting at PAGE.
        nav.graph = NavGraph(nav.navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
            addDestination(fragments.createDestination().apply { id = PAGE; className = NotesPage::class.java.name })
            addDestination(fragments.createDestination().apply { id = NEXT; className = Fragment::class.java.name })
            startDestination = PAGE
        }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tracksPageViewNavigatesOnlyFromItsOwnDestinationAndBackHidesTheKeyboardThenLeaves() {
        // The page view is tracked on start with the name from pageName.
        assertEquals("track(page_view, {page=notes})", Analytics.events.last())

        val first = page
        first.navigate(NEXT)
        idle()
        assertEquals(NEXT, nav.currentDestination!!.id)
        // first is still the page object, but the current destination is NEXT, so this navigate is
        // ignored.
        first.navigate(PAGE)
        idle()
        assertEquals("dropped away from its own destination", NEXT, nav.currentDestination!!.id)

        // Back from NEXT returns to PAGE.
        activity.onBackPressed()
        idle()
        assertEquals(PAGE, nav.currentDestination!!.id)
        val edit = page.requireView().findViewById<EditText>(R.id.title)
        edit.requestFocus()
        shadowOf(activity).setCurrentFocus(edit)
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(edit, 0)
        assertTrue(shadowOf(keyboard).isSoftInputVisible)

        // With the keyboard up, one back press both hides it and finishes the activity, as PAGE is
        // the start destination.
        activity.onBackPressed()
        idle()
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun itsPageSitsInAnAnimatorLayoutThatRunsCubeAndFadeTransitions() {
        val root = page.requireView() as AnimatorLayout
        // setCurrentPlayTime(0) applies each animator's start value: cubeLeft at -1 gives
        // translationX -width, rotationY -30 and pivotX width.
        ObjectAnimator.ofFloat(root, "cubeLeft", -1f, 0f).setCurrentPlayTime(0)
        assertEquals(listOf(-root.width.toFloat(), -30f, root.width.toFloat()), listOf(root.translationX, root.rotationY, root.pivotX))
        // cubeRight at 1 mirrors it: translationX width, rotationY 30, pivotX 0.
        ObjectAnimator.ofFloat(root, "cubeRight", 1f, 0f).setCurrentPlayTime(0)
        assertEquals(listOf(root.width.toFloat(), 30f, 0f), listOf(root.translationX, root.rotationY, root.pivotX))
        // fadeTrans at 0 gives alpha 0 and a translationY of height / 10.
        ObjectAnimator.ofFloat(root, "fadeTrans", 0f, 1f).setCurrentPlayTime(0)
        assertEquals(listOf(0f, root.height / 10f), listOf(root.alpha, root.translationY))
    }
}
