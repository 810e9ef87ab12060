/*
 * Shows a "site blocked" panel inside the browser, with a Fix button that tries to route traffic
 * through the VPN, and a native ad below it. onAttachWebView wires the Fix button. A click
 * switches the panel to its connecting state and then either switches an already connected VPN to
 * global mode or asks for VPN permission. checkVpnConnection and onVpnConnectFailed then settle
 * the outcome. The progress bar's visibility is the shared flag that tells them a connection
 * attempt is under way.
 */
package com.valvatec.common.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.valvatec.browser.VaultWebView
import com.valvatec.R
import com.valvatec.feature.ad.mediator.publish.NativeAdView
import com.valvatec.vpn.VpnHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lib.app.ads.InterstitialAdManager
import core.Analytics
import core.CommonEnv
import core.AppScope
import z1.BrowserControl
import core.FeatureSwitch
import lib.privacy.ad.mediator.base.format.nativead.NativeAd
import common.ToastUtil
import z1.UrlConfig

@SuppressLint("SetTextI18n")
class BrowserActiveVpnView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), BrowserControl {

    /**
     * The cast throws if the view is inflated with a non-Activity context; the Activity is needed
     * for the permission request.
     */
    private val activity = context as Activity
    private var nativeAd: NativeAd? = null

    // 点击Fix时回调
    private var callBack: ((url: String)->Unit)? = null
    private var webView: VaultWebView? = null


    /**
     * This URL is passed to the callback once the VPN connects.
     */
    private var errorUrl: String = UrlConfig.getDefaultUrl()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_browser_active_vpn, this, true)
    }

    fun getErrorUrl(): String {
        return errorUrl
    }

    // Only a URL different from the default one replaces the stored value; null falls back to the default
    fun setErrorUrl(errUrl: String?) {
        // Passing the default URL leaves any earlier non-default value in place, while null resets
        // the field to the default.
        if (UrlConfig.getDefaultUrl() != errUrl) {
            errorUrl = errUrl ?: UrlConfig.getDefaultUrl()
        }
    }

    fun setCallBack(callback: ((url: String)->Unit)?) {
        callBack = callback
    }

    @SuppressLint("SetTextI18n")
    private fun showConnecting() {
        // A visible progress bar marks an attempt in progress, and checkVpnConnection reads it.
        findViewById<ProgressBar>(R.id.progressBar).isVisible = true
        findViewById<AppCompatImageView>(R.id.tipsIcon).isVisible = false
        findViewById<TextView>(R.id.tipsTitle).text = "Connecting..."
        // isInvisible keeps the subtitle's space in the layout, whereas isVisible = false in
        // showBlocked would collapse it.
        findViewById<TextView>(R.id.tipsSubTitle).isInvisible = true
        findViewById<FrameLayout>(R.id.fixBtn).isInvisible = true
    }

    @SuppressLint("SetTextI18n")
    private fun showBlocked() {
        findViewById<ProgressBar>(R.id.progressBar).isVisible = false
        findViewById<AppCompatImageView>(R.id.tipsIcon).isVisible = true
        findViewById<TextView>(R.id.tipsTitle).text = "The site blocked!"
        findViewById<TextView>(R.id.tipsSubTitle).isVisible = true
        findViewById<FrameLayout>(R.id.fixBtn).isVisible = true
    }

    /**
     * This is kept apart from webView. Navigation calls go only here, so while it is null, reload
     * and goBack do nothing and canGoBack returns false.
     */
    private var webViewRef: WebView? = null

    fun setWebView(wv: WebView?) {
        webViewRef = wv
    }

    override fun reload() {
        webViewRef?.reload()
    }

    override fun goBack() {
        webViewRef?.goBack()
    }

    override fun canGoBack(): Boolean {
        return webViewRef?.canGoBack() == true
    }

    override fun onAttachWebView(parent: VaultWebView) {
        webView = parent
        // Each attach replaces the previous click listener rather than adding a second one.
        findViewById<FrameLayout>(R.id.fixBtn).setOnClickListener {
            //开始连接vpn
            showConnecting()
            if (VpnHelper.refreshConnectedState()) {
                VpnHelper.changeToGlobalMode()

                if (FeatureSwitch.isVpnCheckEnabled()) {
                    AppScope.getScope().launch {
                        // Both conditions are checked again after the one-second wait because the
                        // switch or the limit mode may have changed meanwhile.
                        delay(1000)
                        if (FeatureSwitch.isVpnCheckEnabled() && !VpnHelper.isLimitMode()) {
                            checkVpnConnection()
                        }
                    }
                }
            } else {
                // When permission is granted, this branch does not call checkVpnConnection, so the
                // panel stays in the connecting state until an outside caller reports the result.
                VpnHelper.requestVpnPermission(activity) { granted ->
                    if (granted) {
                        VpnHelper.changeToGlobalMode()
                    } else {
                        showBlocked()
                    }
                    Analytics.logEvent("authorize", "404", if (granted) "suc" else "fail")
                }
            }
        }
        showNativeAd()
    }

    private fun showNativeAd() {
        val ad = InterstitialAdManager.getAd("default_native")
        if (ad != null) {
            // The old ad is destroyed before it is replaced. If the cast fails, nativeAd becomes
            // null, yet the ad is still shown below.
            nativeAd?.destroy()
            nativeAd = ad as? NativeAd
            val adContainer = findViewById<NativeAdView>(R.id.nativeAdView)
            adContainer.isVisible = true
            adContainer.removeAllViews()

            val adView = LayoutInflater.from(adContainer.context)
                .inflate(R.layout.layout_browser_vpn_ad, adContainer, false)
            adContainer.addView(adView)
            InterstitialAdManager.showAd(
                ad,
                adContainer,
                "404_fix",
                {
                    // The lambda passed to showAd hides the ad container again.
                    findViewById<NativeAdView>(R.id.nativeAdView).isVisible = false
                }
            )
        }
    }

    fun checkVpnConnection() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // The check only acts while a connection attempt is under way, so a late check after
        // showBlocked changes nothing.
        if (progressBar.isVisible) {
            if (!VpnHelper.isLimitMode()) {
                ToastUtil.show(CommonEnv.getApplicationContext(), "VPN connection is successful !")
                callBack?.invoke(errorUrl)
                // The callback is cleared so it fires at most once per setCallBack.
                callBack = null
            }
            // The title changes even in limit mode, where the callback is skipped.
            findViewById<TextView>(R.id.tipsTitle).text = "Reloading..."
        }
    }

    fun onVpnConnectFailed() {
        if (!VpnHelper.isLimitMode()) {
            ToastUtil.show(
                CommonEnv.getApplicationContext(),
                "VPN connection failed, please check the network !"
            )
        }
        showBlocked()
    }

    override fun onResume() {
        // Each resume fetches an ad again and replaces the current one.
        showNativeAd()
    }

    override fun getView(): View {
        return this
    }

    override fun onDetachWebView(parent: VaultWebView) {
        // The ad is released on detach; a later attach or resume loads a new one.
        nativeAd?.destroy()
        nativeAd = null
    }

    override fun isInterceptingEnabled(): Boolean {
        return false
    }

    override fun onPause() {

    }
}
