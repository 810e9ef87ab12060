/*
 * A WebView subclass that passes vertical touch scrolling to a nested-scrolling parent, sorts
 * loaded addresses by kind, and exposes a JavaScript bridge. onTouchEvent copies each event,
 * shifts it by how far the parent has moved the view, and sends pre-scroll and leftover scroll
 * through mChildHelper. loadUrl passes bridge script calls straight through and resolves input
 * without a scheme through UrlHelper. It reports the result to the search or website callback,
 * then starts an email or intent activity or loads the page. The bridge methods delegate to the
 * BridgeHelper built in init.
 */
package com.valvatec.browser

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.MailTo
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import app.common.support.logging.core.output.Logger
import app.common.web.IntentFactory
import app.common.web.UrlHelper
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeHelper
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.github.lzyzsd.jsbridge.IWebView
import com.github.lzyzsd.jsbridge.WebViewJavascriptBridge
import java.net.URISyntaxException
import kotlin.properties.Delegates

class VaultWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : WebView(
    // On API 21-22 the WebView is created with a context holding a fresh Configuration
    if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT && Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
        /**
         * On those versions the view gets a configuration context built from an empty
         * Configuration, not the caller's context.
         */
        context.createConfigurationContext(Configuration())
    } else {
        context
    }, attrs, defStyle
),
    WebViewJavascriptBridge, IWebView, NestedScrollingChild {

    companion object {
        private const val TAG = "VaultWebView"
    }
    // Set on ACTION_DOWN and read on ACTION_MOVE, so a move must follow a down before this
    // delegate is read.
    private var mLastY: Int by Delegates.notNull()
    // Total vertical distance the parent has shifted this view during the current gesture, reset
    // to 0 on each ACTION_DOWN.
    private var mNestedOffsetY: Int by Delegates.notNull()
    // Reused output arrays for the helper's dispatch calls, where index 1 holds the vertical
    // value.
    val mScrollOffset = IntArray(2)
    val mScrollConsumed = IntArray(2)
    private var mChildHelper: NestedScrollingChildHelper by Delegates.notNull()
    var bridgeHelper: BridgeHelper by Delegates.notNull()
    // Both callbacks stay null until their setters run, and loadUrl skips a callback that is null.
    private var googleQueryCallback: ((String, String) -> Unit)? = null
    private var goToWebsiteCallback: ((String) -> Unit)? = null

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        mChildHelper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean {
       return  mChildHelper.isNestedScrollingEnabled
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return mChildHelper.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        mChildHelper.stopNestedScroll()
    }

    override fun hasNestedScrollingParent(): Boolean {
        return mChildHelper.hasNestedScrollingParent()
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?,
    ): Boolean {
        return mChildHelper.dispatchNestedScroll(
            dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow
        )
    }

    override fun dispatchNestedPreScroll(
        dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?,
    ): Boolean {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    // mChildHelper must exist before isNestedScrollingEnabled is set, because that setter writes
    // to it.
    init {
        mChildHelper = NestedScrollingChildHelper(this)
        isNestedScrollingEnabled = true
        bridgeHelper = BridgeHelper(this)
    }

    fun setGoogleSearchCallback(callback : ((String,String) -> Unit)){
        googleQueryCallback = callback
    }

    fun setGoToWebsiteCallback(callback : ((String) -> Unit)){
        goToWebsiteCallback = callback
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The copy is shifted below, so the caller's event keeps its own coordinates.
        val event: MotionEvent = MotionEvent.obtain(ev)
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) mNestedOffsetY = 0
        var eventY = event.y.toInt()
        // Applying the accumulated parent offset gives WebView coordinates that match the content,
        // not the moved view.
        event.offsetLocation(0f, mNestedOffsetY.toFloat())
        var result = false
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                result = super.onTouchEvent(event)
                mLastY = eventY
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_MOVE -> {
                // A positive delta means the finger moved up. For example, mLastY 500 and eventY
                // 480 give 20.
                var deltaY = mLastY - eventY
                if (dispatchNestedPreScroll(
                        0,
                        deltaY,
                        mScrollConsumed,
                        mScrollOffset
                    )
                ) {
                    // The parent's share is removed from the delta, and mLastY is rebased by the
                    // window offset so the next move is measured from where the view now sits.
                    deltaY -= mScrollConsumed[1]
                    mLastY = eventY - mScrollOffset[1]
                    event.offsetLocation(0f, -mScrollOffset[1].toFloat())
                    mNestedOffsetY += mScrollOffset[1]
                }
                result = super.onTouchEvent(event)
                // The remaining delta goes to the parent as unconsumed, and any movement it causes
                // is added to the running offset.
                if (dispatchNestedScroll(0, mScrollOffset[1], 0, deltaY, mScrollOffset)) {
                    event.offsetLocation(0f, mScrollOffset[1].toFloat())
                    mNestedOffsetY += mScrollOffset[1]
                    mLastY -= mScrollOffset[1]
                }
            }
            else -> {
                // Up, cancel and every other action end the nested scroll.
                result = super.onTouchEvent(event)
                stopNestedScroll()
            }
        }

        return result
    }

    override fun loadUrl(url: String?) {
        Logger.log(TAG, "loadUrl: $url")
        // Null or blank input loads nothing and fires no callback.
        if (url.isNullOrBlank())
            return
        // Bridge script calls skip resolution and callbacks entirely.
        if (url.run { this@run.startsWith("javascript:") && this@run.contains("WebViewJavascriptBridge") }) {
            super.loadUrl(url, null)
        }else {
            var urlUsed: String = url
            if (!urlUsed.contains("://")) {
                // Input without "://" is treated as typed text and turned into an address by
                // UrlHelper.
                val correctUrl = UrlHelper.resolveInput(context, urlUsed.trim())
                // Only a result that becomes a search URL goes to the query callback, with both
                // the raw input and the resolved URL. Other results reach the website callback
                // only if they are http or https.
                if(!urlUsed.startsWith("https://www.google.com/search?q=") && correctUrl.startsWith("https://www.google.com/search?q=")){
                    //It's a query, so invoke the query listener
                    googleQueryCallback?.invoke(urlUsed,correctUrl)
                }else if(correctUrl.startsWith("http://") || correctUrl.startsWith("https://")){
                    goToWebsiteCallback?.invoke(correctUrl)
                }
                urlUsed = correctUrl
            }else{
                //We have an url with ://, so we can commit right away
                goToWebsiteCallback?.invoke(urlUsed)
            }
            urlUsed.run {
                when {
                    this@run.startsWith(UrlHelper.mailToPrefix()) -> {
                        // The mailto address is handed to an email intent, and reload() then
                        // re-requests the current page.
                        val intent = IntentFactory.newEmailIntent(MailTo.parse(this@run))
                        context.startActivity(intent)
                        reload()
                    }
                    this@run.startsWith(UrlHelper.intentPrefix()) -> {
                        try {
                            Intent.parseUri(this@run, Intent.URI_INTENT_SCHEME).let { intent ->
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                // Setting CATEGORY_BROWSABLE and clearing the component and
                                // selector means the system resolves the intent by its action,
                                // data and categories, not by a named target.
                                intent.component = null
                                intent.selector = null
                                context.startActivity(intent)
                            }
                        } catch (uriSyntaxException: URISyntaxException) {
                            // An unparsable intent URI is only logged, and nothing is loaded.
                            Logger.e(TAG, "Error parsing URL=${this@run}")
                        }
                    }
                    else -> {
                        CookieManager.getInstance().apply {
                            getCookie(this@run)
                            // Cookie acceptance is switched on for the shared CookieManager before
                            // every ordinary page load.
                            setAcceptCookie(true)
                        }
                        super.loadUrl(this@run, null)
                    }
                }
            }
        }

    }

    fun callHandler(functionName: String, data: String?, callBack: CallBackFunction?) {
        bridgeHelper.callHandler(functionName, data, callBack)
    }

    fun setDefaultHandler(handler: BridgeHandler) {
        bridgeHelper.setDefaultHandler(handler)
    }

    fun registerHandler(handlerName: String, handler: BridgeHandler) {
        bridgeHelper.registerHandler(handlerName, handler)
    }

    fun unregisterHandler(handlerName: String) {
        bridgeHelper.unregisterHandler(handlerName)
    }

    override fun send(data: String, callback: CallBackFunction?) {
        bridgeHelper.send(data, callback)
    }

    // Sends data with no reply callback.
    override fun send(data: String) {
        send(data, null)
    }
}
