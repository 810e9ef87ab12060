package com.valvatec.page.start

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.valvatec.R
import com.valvatec.page.activity.MainActivity
import core.Subscription
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import shared.GoogleAuthority
import shared.GooglePlayServices
import java.time.Duration

/** The app as a user starts it (MainActivity on its graph), for the guide and purchase screens' tests. */
class GuideScreens {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val nav: NavController = Navigation.findNavController(activity, R.id.nav_host_fragment)

    init {
        Subscription.setSubscribedForTest(false)
        Subscription.setStoreReachableForTest(true)
        GoogleAuthority.resultForTest = null
        GooglePlayServices.statusForTest = 1
    }

    /** Opens [destination] and returns its screen. */
    inline fun <reified T : Fragment> open(destination: Int, args: Bundle? = null): T {
        if (nav.currentDestination!!.id != destination) nav.navigate(destination, args)
        idle()
        return current() as T
    }

    fun current(): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    fun destination() = activity.resources.getResourceEntryName(nav.currentDestination!!.id)

    /** Taps [view] as a user does, after the time that a second tap must wait. */
    fun tap(view: View) {
        later()
        view.performClick()
        idle()
    }

    /** Lets a second pass: a tap again after this is heard. */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
