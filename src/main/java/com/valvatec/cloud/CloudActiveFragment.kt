/*
 * Runs the onboarding page that offers to link a Google account for cloud use before the guide
 * goes on. Skip goes straight to the next step. Sign-in first checks the network and Play
 * Services, then shows a loading overlay, registers a callback on the lazily built GoogleAuthority
 * and attaches it to this fragment. Activity results are forwarded to that same authority. Success
 * saves the result in AccountStore, and both success and failure hide the overlay and call
 * vm().initGuide(). The remaining overrides choose where the guide navigates next.
 */
package com.valvatec.cloud

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valvatec.R
import com.valvatec.cloud_core.AuthException
import com.valvatec.common.setOnSafeClick
import com.valvatec.page.setting.DefaultDisguiseGuideFragment
import com.valvatec.page.start.GuideBaseFragment
import com.valvatec.page.start.StartVM
import com.valvatec.page.start.vip_guide_ab.SubscribeIntroFragment
import shared.AbTest
import shared.AccountStore
import core.Analytics
import common.AnalyticsEvent
import core.AppSettings
import shared.AuthCallback
import shared.GoogleAuthority
import shared.GooglePlayServices
import shared.NetworkUtils
import shared.SignInResult
import core.Subscription
import common.ToastUtil

class CloudActiveFragment : GuideBaseFragment<StartVM>() {

    /**
     * One instance per fragment. The same object gets the callback, the attach call and every
     * forwarded activity result, so they must not be split across instances.
     */
    private val authority: GoogleAuthority by lazy {
        GoogleAuthority()
    }

    override fun getNavigateId(): Int = R.id.cloudActiveFragment

    override fun layoutId(): Int {
        return R.layout.frag_cloud_active
    }

    override fun pageName(): String {
        return "CloudActive"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Analytics.tracker.logEvent(
            "imp", "install_cloud_page"
        )

        val tvClose = requireView().findViewById<TextView>(R.id.tv_close)
        tvClose.setOnSafeClick {
            Analytics.tracker.logEvent(
                "skip", "install_cloud_page"
            )
            navNext()
        }

        val tvSignIn = requireView().findViewById<TextView>(R.id.tv_sign_in)
        tvSignIn.setOnSafeClick {
            Analytics.tracker.logEvent(
                "click", "install_cloud_page"
            )
            requestGoogleAccountIfAvailable()
        }

        AnalyticsEvent.report(false, "guide_use_clicked")

    }

    private fun requestGoogleAccountIfAvailable() {
        val requestingAccountTracker = Analytics.tracker
        requestingAccountTracker.logPageEvent(
            "link_google_drive", pageName()
        )

        // Checked before Play Services, so an offline tap only shows a toast and logs neither a
        // start nor a failure.
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            ToastUtil.show(requireContext(), R.string.network_error_content)
            return
        }

        if (isGooglePlayServiceAvailable()) {
            requestingAccountTracker.logStart("start_link")
            showLoading()
            reqGoogleAuth()
        } else {
            requestingAccountTracker.logFailure(
                "link_failed", "no_google_service"
            )
            ToastUtil.show(
                requireContext(), R.string.google_service_not_available
            )
        }
    }

    private fun isGooglePlayServiceAvailable(): Boolean {
        // 0 means the services are available
        return GooglePlayServices.instance().isAvailable(requireContext()) == 0
    }

    /**
     * Shared by the skip button and both auth outcomes. On skip the overlay is already gone, so
     * setting it GONE again changes nothing.
     */
    private fun navNext() {
        hideLoading()
        vm().initGuide()
    }

    private fun reqGoogleAuth() {
        Analytics.tracker.logEvent(
            "start_link", "install_cloud_page"
        )

        // The callback is registered before attach so the outcome has a listener when the flow
        // starts.
        authority.addCallback(object : AuthCallback<SignInResult> {
            override fun onSignIn(result: SignInResult) {
                Analytics.tracker.logEvent(
                    "link_suc", "install_cloud_page"
                )

                AccountStore.instance.save(result)
                navNext()
            }

            // A failed sign-in still advances the guide, so the user is never stuck on this page
            // after tapping sign in.
            override fun onFailure(ex: AuthException) {
                navNext()
            }

            override fun onSignOut() {
                // left blank
            }
        })
        authority.attach(this)
    }

    private fun showLoading() {
        requireView().findViewById<View>(R.id.layout_loading).visibility = View.VISIBLE
    }

    private fun hideLoading() {
        requireView().findViewById<View>(R.id.layout_loading).visibility = View.GONE
    }

    /**
     * The empty body does not call super, so a back press does nothing on this page.
     */
    override fun onBackPressed() {
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on whatever its request code; authority gets it after the
        // fragment's own handling.
        authority.onActivityResult(requestCode, resultCode, data)
    }

    override fun toDisguiseGuidePage() {
        navigate(
            R.id.action_cloudActiveFragment_to_defaultDisguiseGuideFragment,
            DefaultDisguiseGuideFragment.newInstance(1)
        )
        // The flag is set right after the navigate call, whether or not the user finishes that
        // page.
        AppSettings.disguiseGuideShown = true
    }

    override fun onContinue(hasUser: Boolean) {
        // Subscribers in variant range 40..69 are sent to the subscription intro
        if (Subscription.isValid(Subscription.status())) {
            val variant = AbTest.config.variant()
            // Both ends are inclusive: variants 40 and 69 open the intro, while 39 or 70 fall
            // through to the hasUser check. Users without a valid subscription always take the
            // hasUser path.
            if (variant in 40..69) {
                navigate(
                    R.id.action_cloudActiveFragment_to_subscribeIntroFragment,
                    SubscribeIntroFragment.build(SubscribeIntroFragment.MODE_GUIDE_B,true)
                )
                return
            }
        }
        if (hasUser) {
            navigate(R.id.action_cloudActiveFragment_to_passwordFragment)
        } else {
            toDisguiseGuidePage()
        }
    }

    override fun toMainFragment() {
        navigate(R.id.action_cloudActiveFragment_to_mainFragment)
    }

}
