/*
 * Checks the cloud activation page's sign-in and close actions on GuideScreens, which opens the
 * fragment, taps views and reports the current destination by name. Outside dependencies are set
 * through test hooks: the Play services status, the sign-in result, the subscription flag and the
 * ab_test variant preference. Sign-in is refused with a toast when offline or when services are
 * unavailable, and a signed-in account leads to the password page. Closing leads to the guide,
 * main or subscription page, depending on the back stack, the subscription and the variant.
 */
package com.valvatec.cloud

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.valvatec.R
import com.valvatec.page.start.GuideScreens
import core.Subscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shared.AccountStore
import shared.GooglePlayServices
import shared.GoogleAuthority
import shared.SignInResult

@RunWith(RobolectricTestRunner::class)
class CloudActiveFragmentTest {
    private val app = GuideScreens()

    private fun page() = app.open<CloudActiveFragment>(R.id.cloudActiveFragment).requireView()

    @Test
    fun signInIsRefusedOfflineAndWithoutPlayServicesThenSuccessSavesTheAccountAndOpensThePasswordPage() {
        val view = page()
        val connectivity = app.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the real network info can be restored after the offline check.
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.tap(view.findViewById(R.id.tv_sign_in))
        assertEquals(app.activity.getString(R.string.network_error_content), ShadowToast.getTextOfLatestToast())

        shadowOf(connectivity).setActiveNetworkInfo(online)
        app.tap(view.findViewById(R.id.tv_sign_in))
        // With a network but the default services status, sign-in is refused and the page stays
        // where it is.
        assertEquals(app.activity.getString(R.string.google_service_not_available), ShadowToast.getTextOfLatestToast())
        assertEquals("cloudActiveFragment", app.destination())

        // 0 is the success status for Play services.
        GooglePlayServices.statusForTest = 0
        GoogleAuthority.resultForTest = SignInResult("ann@example.com", "Ann")
        // After later, the click leaves sign-in pending, so the loading view can be seen before
        // idle lets it finish.
        app.later()
        view.findViewById<View>(R.id.tv_sign_in).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layout_loading).visibility)
        app.idle()
        assertTrue(AccountStore.instance.hasAccount())
        assertEquals(View.GONE, view.findViewById<View>(R.id.layout_loading).visibility)
        assertEquals("passwordFragment", app.destination())
    }

    @Test
    fun failedSignInAndSkipGoOnWithoutAnAccount() {
        // No sign-in result is set, so the attempt fails and the page moves on without an account.
        GooglePlayServices.statusForTest = 0
        app.tap(page().findViewById(R.id.tv_sign_in))
        assertFalse(AccountStore.instance.hasAccount())
        assertEquals("defaultDisguiseGuideFragment", app.destination())

        // Returns to this page so the close button can be tried from the same starting point.
        app.nav.popBackStack()
        app.tap(page().findViewById(R.id.tv_close))
        assertEquals("mainFragment", app.destination())
    }

    @Test
    fun aSubscriberInVariants40To69GetsTheSubscriptionPageOnly() {
        Subscription.setSubscribedForTest(true)
        // Variant 39 sits below the range and keeps the guide; 40 and 69, the range's two ends,
        // both lead to the subscription intro.
        for ((variant, next) in listOf(39 to "defaultDisguiseGuideFragment", 40 to "subscribeIntroFragment", 69 to "subscribeIntroFragment")) {
            app.activity.getSharedPreferences("ab_test", Context.MODE_PRIVATE).edit().putInt("variant", variant).commit()
            // Cleared each round so every tap starts without settings the previous one may have
            // saved.
            app.activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().clear().commit()
            app.tap(page().findViewById(R.id.tv_close))
            assertEquals(next, app.destination())
            app.nav.popBackStack(R.id.cloudActiveFragment, false)
        }
        // The loop ended on variant 69, so this tap opens the intro again, with arguments asking
        // for mode 1 and subscription only.
        app.tap(page().findViewById(R.id.tv_close))
        val args = app.nav.getBackStackEntry(R.id.subscribeIntroFragment).arguments!!
        assertEquals(1, args.getInt("mode"))
        assertTrue(args.getBoolean("only_sub"))
    }
}
