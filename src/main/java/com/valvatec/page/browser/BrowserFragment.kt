/*
 * Hosts a tabbed in-app web browser: it attaches a cached or newly built VaultWebView for the
 * selected tab, configures its settings, web and chrome clients and three JS bridge handlers, and
 * wires the toolbar buttons and overflow menu. Navigation requests arrive through view model
 * events and EventBus messages and end in webview.loadUrl, while page callbacks flow back into the
 * view model and the address bar. The lifecycle controls the web view's attachment: onViewCreated
 * attaches it, onStop saves a preview, the tab record and the view itself into WebViewCacheHelper
 * and detaches it, and onStart re-adds it. webview must be assigned before initWebView runs, and
 * selectedTabId must be set in onViewCreated before onStop or the new-tab action read it.
 */
package com.valvatec.page.browser

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebIconDatabase
import android.webkit.WebSettings
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import androidx.navigation.fragment.navArgs

import com.valvatec.R
import com.valvatec.browser.VaultWebView
import com.valvatec.browser.WebViewCacheHelper
import com.valvatec.common.component.BrowserNavNewUIGuide
import com.valvatec.common.dialog.WarnDialog
import com.valvatec.common.ui.BaseFragment
import com.valvatec.logic.ReLockHelper

import kotlinx.android.synthetic.main.fragment_browser.view.*

import lib.app.ads.InterstitialAdManager
import lib.app.browser.ChromeClient
import base.common.tab.TabManager
import lib.app.browser.WebClient
import base.common.data.model.TabEntity
import lib.app.ext.describeBitmap
import com.valvatec.common.hide
import com.valvatec.common.onSingleClick
import com.valvatec.common.show
import lib.app.ext.startSpin
import app.common.support.logging.core.output.Logger
import core.AppSettings
import base.common.session.SessionHolder
import core.Analytics
import lib.app.ui.util.feedback.HapticFeedback
import base.event.bus.EventBus
import com.github.lzyzsd.jsbridge.BridgeHandler

class BrowserFragment : BaseFragment<BrowserVM>() {

    override fun layoutId() = R.layout.fragment_browser
    override fun getNavigateId() = R.id.browserFragment

    /**
     * Navigation arguments: url is the page the caller asked for and selectedTabId the tab to
     * restore; either may be empty, which onViewCreated handles with fallbacks.
     */
    private val args by navArgs<BrowserFragmentArgs>()
    /**
     * Tab marked selected for the current session id, read only when opening the tab switcher;
     * null until the observer fires or when the session has no entry.
     */
    private var selectedTab: TabEntity? = null
    /**
     * Comes either from WebViewCacheHelper or from createNewWebView, and is replaced when a new
     * tab is made; it is detached in onStop and re-attached in onStart rather than rebuilt, so its
     * parent may be null.
     */
    lateinit var webview: VaultWebView
    /**
     * Tabs owned by the current session, kept current by the TabManager observer registered in
     * onCreate.
     */
    private var tabs = listOf<TabEntity>()
    /**
     * Id of the tab this web view belongs to; key for the preview, the tab record and the cached
     * view saved in onStop.
     */
    private lateinit var selectedTabId: String
    /**
     * Kept so onStop can dismiss the overflow menu; replaced on every showPopupMore call.
     */
    private var popupMenu: PopupMenu? = null

    /**
     * Stays true unless onViewCreated reused a cached web view; when false, onActivityCreated only
     * refreshes the UI for the page already loaded instead of asking the view model to load it
     * again.
     */
    private var needReloadUrl = true

    /**
     * Stores the current bookmark URL so onActivityCreated can put it back into the view model
     * after the fragment is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SAVE_INS_CURRENT_WEBSITE, vm().curBookmark.url)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Logger.debug(TAG, "onActivityCreated")
        // Restore runs before the load decision below, so the view model already holds the saved
        // URL when that branch is chosen.
        savedInstanceState?.let {
            it.getString(SAVE_INS_CURRENT_WEBSITE)?.also { website ->
                vm().curBookmark.url = website
            }
        }

        // New web view: load the view model's current website, falling back to the navigation URL
        // when it is null or empty, e.g. on a first visit curWebsite is empty so args.url is
        // loaded.
        if (needReloadUrl) {
            vm().initData(if (vm().curWebsite.isNullOrEmpty()) args.url else vm().curWebsite)
        } else {
            // Reused web view already holds a page, so the URL used for the UI comes from the view
            // model, then the current tab, then the argument, in that order.
            val url = vm().curWebsite ?: TabManager.currentTab()?.url ?: args.url
            // Matches onUrlChanged: a white backdrop behind any real site, left as it is for the
            // default page.
            if (url != DEF_PAGE) {
                view!!.layout_webview.setBackgroundColor(Color.WHITE)
            }
            webview.requestFocus(View.FOCUS_DOWN)
            showSearchBarByUrl(url)
            vm().markUrlLoad(url)
        }

        showNavUIGuideIfNeed()

    }

    override fun onStart() {

        Logger.debug(TAG, "BrowserFragment lifeCycle -> onStart")
        super.onStart()

        // Entering the browser gives a solid black status bar and no translucent navigation bar;
        // onStop reverses both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val w = requireActivity().window
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                w.statusBarColor = Color.BLACK
            }
        }

        view?.layout_appbar?.apply {
            setExpanded(true)
        }
        // Back from another app (a file chooser, the home screen): onStop took the web view out.
        if (webview.parent == null) {
            view?.layout_webview?.addView(webview)
        }
    }

    /**
     * Subscriptions are registered once per fragment instance with the fragment as lifecycle
     * owner, so they outlive view recreation; handlers reach the view either with safe calls or
     * with view!!, which throws if no view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // URL start event: asks InterstitialAdManager to load the ad for the given key, then loads
        // the URL into the current web view.
        vm().bindVmEventHandler<String>(
            this@BrowserFragment,
            "event_url_start"
        ) {
            InterstitialAdManager.loadAd("page_back_interstitial")
            Logger.debug(TAG, "EVENT_URL_START_LOAD: $it")
            // start loading
            webview.loadUrl(it)
        }

        // A true payload shows the filled bookmark icon; false or null shows the outline icon.
        vm().bindVmEventHandler(this@BrowserFragment, "event_is_bookmark") {
            Logger.debug(TAG, "EVENT_IS_BOOKMARK: $it")
            view!!.image_bookmark.setImageResource(if (it == true) R.drawable.ic_web_bookmark_fill else R.drawable.ic_web_bookmark)
        }

        // Page loaded: refreshes the forward button from the web view's history and writes the
        // loaded URL into the address bar.
        vm().bindVmEventHandler<String>(this@BrowserFragment, "event_url_loaded") {
            Logger.debug(TAG, "EVENT_URL_LOADED: $it")
            // 可能Window已被close
            view?.image_forward?.apply {
                isEnabled = webview.canGoForward()
            }
            view?.edit_website?.setText(it)
        }

        vm().bindVmEventHandler(this@BrowserFragment, "event_tabs_count") {
            view?.text_tab_switcher?.apply {
                // A null count is shown as 1.
                text = (it ?: 1).toString()
            }
        }

        // Text or URL chosen in the search panel: closes the panel, mirrors the text in the
        // address bar, resumes the web view that goToRecordList may have paused, and loads it.
        EventBus.get("event_send_search_or_website_to_browser", String::class.java).observe(this) {
            Logger.debug(TAG, "EVENT_SEND_SEARCH_OR_WEBSITE_TO_BROWSER: $it")
            view!!.layout_for_search_history.hide()
            view?.edit_website?.setText(it)
            Logger.debug(TAG, "event bus after edit_website -> ${view?.edit_website?.text.toString()}")
            webview.onResume()
            webview.loadUrl(it)
        }

        // Panel closed without a choice: reloads bookmark state for the current site, hides the
        // panel and resumes the web view.
        EventBus.get("event_pop_browser_search_or_history").observe(this) {
            Logger.debug(TAG, "EVENT_POP_BROWSER_SEARCH_OR_HISTORY")
            vm().curWebsite?.let { url ->
                vm().reloadBookmark(url)
            }

            view!!.layout_for_search_history.hide()
            webview.onResume()
        }

        // Both observers keep only entries belonging to the current session id; tabs of other
        // sessions never reach this fragment.
        TabManager.tabsLiveData().observe(this) {
            val key = SessionHolder.current().id
            tabs = it.filter { it.ownerId == key }
        }
        TabManager.selectedTabsLiveData().observe(this) {
            val key = SessionHolder.current().id
            selectedTab = it[key]
        }
    }

    override fun onResume() {
        super.onResume()

        Logger.debug(TAG, "CurWebsite -> ${vm().curWebsite}")
    }

    /**
     * Order matters: a fullscreen video is torn down first so the normal layout returns, then the
     * preview is captured, window styling reverted, the tab record updated, and the web view
     * cached and detached last, because onStart re-adds it only when it has no parent.
     */
    override fun onStop() {

        Logger.debug(TAG, "BrowserFragment lifeCycle -> onStop")
        // Same teardown as onHideCustomView in initWebView, for leaving while a video is still
        // fullscreen.
        if (customView != null) {
            turnOffFullscreenModeIfNeed()
            customView = null
            if (customViewCallback != null) {
                customViewCallback!!.onCustomViewHidden()
            }

            view!!.layout_webview.visibility = View.VISIBLE
            view!!.layout_bottom_bar.visibility = View.VISIBLE
            view!!.layout_appbar.visibility = View.VISIBLE
            view!!.layout_fullscreen.removeAllViews()
            view!!.layout_fullscreen.visibility = View.GONE
        }

        super.onStop()
        // A preview can only be drawn from a laid-out view; the popup is dismissed in the same
        // case.
        if (ViewCompat.isLaidOut(webview)) {
            vm().updatePreview(selectedTabId, webview)
            popupMenu?.dismiss()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val w = requireActivity().window
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                w.statusBarColor = Color.TRANSPARENT
            }
        }
        turnOffFullscreenModeIfNeed()

        Logger.debug(TAG, "getCurWebsite()!! -> ${vm().curWebsite}")
        Logger.debug(TAG, "vm().curBookmark.title -> ${vm().curBookmark.title}")
        // A null URL or title falls back to the navigation URL for that field.
        TabManager.updateTab(
            selectedTabId,
            vm().curWebsite ?: args.url,
            vm().curBookmark.title ?: args.url
        )

        // Cached under the tab id so onViewCreated can take the same view back with takeView.
        WebViewCacheHelper.saveView(webview, selectedTabId)
        if (webview.parent != null) {
            val parent = webview.parent as ViewGroup
            parent.removeView(webview)
        }
    }

    /**
     * Hands the chooser result to whichever web callback is pending and clears it, so a later
     * chooser starts with no stale callback; skipNextLock is called after each delivery, as it was
     * when the chooser opened.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // parseResult turns the result code and intent into a Uri array, or null on cancel.
            REQUEST_SELECT_FILE -> {
                if (uploadMessageUris == null) {
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    uploadMessageUris?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                    uploadMessageUris = null
                }
                ReLockHelper.skipNextLock()
            }

            // Older route: only RESULT_OK with an intent yields a Uri; anything else sends null so
            // the page's request still gets an answer.
            FILECHOOSER_RESULTCODE -> if (uploadMessage == null) {
                return
            } else {
                var result: Uri? = null
                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.data
                }
                uploadMessage?.onReceiveValue(result)
                uploadMessage = null
                ReLockHelper.skipNextLock()
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Logger.debug(TAG, "currentFragment -> $this  onViewCreated")

        Logger.debug(TAG, "BrowserFragment lifeCycle -> onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            this.view?.rootLayout?.fitsSystemWindows = true
        }

        // 创建WebView对象
        if (!TabManager.hasTabs()) {
            // No tabs at all: a fresh web view and a new TabEntity are made, and that entity
            // becomes the selected tab.
            createNewWebView()
            val tabEntity = TabEntity()
            TabManager.addTab(tabEntity)
            selectedTabId = tabEntity.id
        } else {
            // Tab to show: the navigation argument, else the current tab, else an empty id.
            // Example: args.selectedTabId is empty and the current tab is t1, so t1's cached view
            // is taken.
            val tabId = args.selectedTabId.ifEmpty { TabManager.currentTab()?.id ?: "" }
            // A cached view is attached and needReloadUrl cleared; if the caller asked for a URL
            // other than the current tab's, the view model is told to visit it. With no cached
            // view a new one is built and needReloadUrl stays true.
            WebViewCacheHelper.takeView(tabId)?.apply {
                if (args.url.isNotEmpty() && args.url != TabManager.currentTab()?.url) {
                    this@BrowserFragment.view!!.layout_webview.addView(this)
                    this@BrowserFragment.webview = this
                    vm().visit(args.url)
                    this@BrowserFragment.needReloadUrl = false
                } else {
                    this@BrowserFragment.view!!.layout_webview.addView(this)
                    this@BrowserFragment.webview = this
                    this@BrowserFragment.needReloadUrl = false
                }
            } ?: createNewWebView()
            // Set in both cases, even when a new web view had to be built.
            selectedTabId = tabId
        }

        // initWebView needs webview assigned and attaches it to the layout when the branch above
        // did not.
        initWebView()
        initTabSwitcher()

        view.run {
            // Tapping the address bar opens the search panel seeded with its trimmed text.
            edit_website?.onSingleClick {
                goToSearch(this@BrowserFragment.view!!.edit_website?.editableText.toString().trim())
            }
            image_back.onSingleClick {
                onBackPressed()
            }
            // Initial state only; the url loaded event refreshes it afterwards.
            image_forward.isEnabled = webview.canGoForward()
            image_forward.onSingleClick {
                // Analytics label is browser_home on the default page and pageName otherwise; the
                // other buttons repeat this pattern.
                if (vm().curWebsite == DEF_PAGE) {
                    Analytics.logEvent("next", "browser_home")
                } else {
                    Analytics.logEvent("forward", pageName())
                }
                if (webview.canGoForward()) {
                    webview.goForward()
                }
            }
            // Home loads the default page only when it isn't already showing.
            image_home.onSingleClick {
                if (vm().curWebsite != DEF_PAGE) {
                    webviewDefLoad()
                    Analytics.logEvent("home", pageName())
                } else {
                    Analytics.logEvent("home", "browser_home")
                }
            }
            image_bookmark.onSingleClick {
                Analytics.logEvent("star", pageName())
                vm().toggleBookmark()

            }
            image_refresh.onSingleClick {
                Analytics.logEvent("refresh", pageName())
                this@BrowserFragment.view!!.image_refresh.startSpin()
                webview.reload()
            }
            image_more.onSingleClick {
                if (vm().curWebsite == DEF_PAGE) {
                    Analytics.logEvent("more", "browser_home")
                } else {
                    Analytics.logEvent("more", pageName())
                }
                showPopupMore(it)
            }
            // The close button asks for confirmation through exitBrowser instead of leaving at
            // once.
            image_close_fragment.onSingleClick {
                if (vm().curWebsite == DEF_PAGE) {
                    Analytics.logEvent("back", "browser_home")
                } else {
                    Analytics.logEvent("back", pageName())
                }
                HapticFeedback.perform(requireContext(), it)
                exitBrowser()
            }
        }
    }

    /**
     * Shows the overlay container and replaces its child with the search fragment seeded with the
     * given text, so the container holds at most one panel.
     */
    private fun goToSearch(url: String) {
        Logger.debug(TAG, "currentFragment -> $this goToSearch")
        view!!.layout_for_search_history.show()

        childFragmentManager.beginTransaction()
            .replace(
                R.id.layout_for_search_history,
                BrowserSearchHistoryFragment::class.java,
                BrowserSearchHistoryFragmentArgs(url).toBundle(),
                "search_list"
            )
            .commit()
    }

    /**
     * Any value other than 1 opens the bookmark list. The web view is paused while the list is
     * open; the EventBus handlers in onCreate resume it.
     */
    private fun goToRecordList(type: Long) { // 0 书签 1 历史
        Logger.debug(TAG, "currentFragment -> $this goToHistory")
        webview.onPause()
        view!!.layout_for_search_history.show()

        var fragment: BaseFragment<*>
        if (type == 1L) {
            fragment = BrowserHistoryFragment()
        } else {
            fragment = BrowserBookmarkFragment()
        }

        childFragmentManager.beginTransaction().replace(R.id.layout_for_search_history, fragment, "history_list").commit()
    }

    /**
     * Transparent until onUrlChanged switches it to white for a real site.
     */
    private fun createNewWebView() {
        webview = VaultWebView(requireActivity())
        webview.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun showPopupMore(view: View) {
        popupMenu = PopupMenu(requireContext(), view)
        popupMenu?.apply {
            inflate(R.menu.browser_nav_more)
            setOnMenuItemClickListener { menuItem: MenuItem ->
                when (menuItem.itemId) {
                    // curWebsite!! throws if no page has been recorded; the URL is logged before
                    // the view model adds the shortcut.
                    R.id.action_menu_add_shortcut -> {
                        if (vm().curWebsite == DEF_PAGE) {
                            Analytics.logEvent("add_shortcut", "browser_home",
                                    mapOf("url" to vm().curWebsite!!))
                        } else {
                            Analytics.logEvent("add_shortcut", pageName(),
                                    mapOf("url" to vm().curWebsite!!))
                        }

                        vm().addShortcut()
                        return@setOnMenuItemClickListener true
                    }
                    R.id.action_menu_new_tab -> {
                        if (vm().curWebsite == DEF_PAGE) {
                            Analytics.logEvent("new_tab", "browser_home")
                        } else {
                            Analytics.logEvent("new_tab", pageName())
                        }

                        // At most 10 tabs: with 9 open a new tab is made and the count becomes 10;
                        // with 10 a toast is shown instead.
                        if (TabManager.tabCount() < 10) {
                            // Saves the outgoing tab exactly as onStop does, with preview, record,
                            // cached view and detach, before a new web view replaces it.
                            if (ViewCompat.isLaidOut(webview)) {
                                vm().updatePreview(selectedTabId, webview)
                            }
                            TabManager.updateTab(selectedTabId, vm().curWebsite ?: args.url, vm().curBookmark.title ?: args.url)
                            WebViewCacheHelper.saveView(webview, selectedTabId)

                            if (webview.parent != null) {
                                val parent = webview.parent as ViewGroup
                                parent.removeView(webview)
                            }

                            createNewWebView()
                            val tabEntity = TabEntity()
                            TabManager.addTab(tabEntity)
                            selectedTabId = tabEntity.id

                            // The new view gets its own handlers and clients; initWebView attaches
                            // it because the container is empty after the detach above.
                            initWebView()
                            vm().initData(tabEntity.url)
                            this@BrowserFragment.view!!.text_tab_switcher.text = TabManager.tabCount().toString()
                        } else {
                            Toast.makeText(requireContext(), getString(R.string.browser_tabs_limit_tip), Toast.LENGTH_SHORT).show()
                        }
                        return@setOnMenuItemClickListener true
                    }
                    R.id.action_menu_go_history -> {
                        if (vm().curWebsite == DEF_PAGE) {
                            Analytics.logEvent("history", "browser_home")
                        } else {
                            Analytics.logEvent("history", pageName())
                        }

                        goToRecordList(1L)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.action_menu_go_bookmarks -> {
                        if (vm().curWebsite == DEF_PAGE) {
                            Analytics.logEvent("bookmark", "browser_home")
                        } else {
                            Analytics.logEvent("bookmark", pageName())
                        }

                        goToRecordList(0L)
                        return@setOnMenuItemClickListener true
                    }
                }
                // Ids not handled above return false.
                false
            }
            show()
        }
    }

    /**
     * Shown only for installs whose first version code is at or below the fixed threshold, and
     * only once: the flag is set as soon as the overlay is added, tapped or not. A tap removes the
     * overlay and opens the overflow menu.
     */
    private fun showNavUIGuideIfNeed() {
        if (AppSettings.firstVersionCode(requireContext()) <= 20203002 && !AppSettings.isBrowserNavGuideShown(requireContext())) {
            val guideUI = BrowserNavNewUIGuide(requireContext())
            val root = view as ViewGroup
            root.addView(guideUI, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            guideUI.setClickCallback {
                root.removeView(guideUI)
                showPopupMore(view!!.image_more)
                true
            }

            AppSettings.setBrowserNavGuideShown(requireContext())
        }
    }

    /**
     * Video view handed over by onShowCustomView and its callback; a non-null customView tells
     * onStop that a video is still fullscreen.
     */
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun initWebView() {
        Logger.debug(TAG, "currentFragment -> $this  initWebView")
        webview.isFocusable = true
        webview.isFocusableInTouchMode = true

        // Handlers capture this view instance, so after a new tab replaces webview, the older
        // view's handlers still check the older view's URL.
        val bridgeView = webview
        webview.registerHandler(REGISTER_GET_ALL_BOOKMARK, BridgeHandler { _, callback ->
            Logger.debug(TAG, "getAllBookmark registerHandler")
            // getAllBookmark and deleteBookmark answer only while the calling view shows the
            // default page; on any other page the callback is never invoked.
            if (!isDefPageShown(bridgeView)) {
                return@BridgeHandler
            }
            vm().getAllShortcutsJson(callback)
        })

        webview.registerHandler(REGISTER_DELETE_BOOKMARK, BridgeHandler { data, callback ->
            Logger.debug(TAG, "deleteBookmark registerHandler")
            if (!isDefPageShown(bridgeView)) {
                return@BridgeHandler
            }
            Analytics.logEvent("delete_shortcut", "shortcut")
            // The bridge data is parsed with toInt, so a non-numeric value throws
            // NumberFormatException.
            vm().deleteShortcutById(data.toInt(), callback)
        })

        webview.registerHandler(REGISTER_CLICK_BOOKMARK, BridgeHandler { _, callback ->
            Logger.debug(TAG, "clickBookmark registerHandler")
            Analytics.logEvent("enter_webpage", "shortcut")
            // Only logs the tap and answers with an empty string.
            callback.onCallBack("")
        })

        // Adds the view only to an empty container, so a cached view already added in
        // onViewCreated isn't added twice.
        if (view!!.layout_webview.childCount == 0) {
            view!!.layout_webview.addView(webview)
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Icons are stored in the app's private icons directory.
        val webIconDatabase = WebIconDatabase.getInstance()
        webIconDatabase.open(requireActivity().getDir("icons", Context.MODE_PRIVATE).path)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        val settings = webview.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.blockNetworkImage = false
        // Every load goes to the network, ignoring the HTTP cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setAppCacheEnabled(true)
        settings.allowFileAccess = true
        settings.builtInZoomControls = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        // Wide viewport with pinch zoom, but no on-screen zoom buttons.
        settings.useWideViewPort = true
        settings.displayZoomControls = false
        webview.setGoogleSearchCallback { title, body ->
            vm().triggerGoogleSearch(title)
        }
        webview.setGoToWebsiteCallback { url ->
            Logger.debug("setGoToWebsiteCallback", "callback url -> $url")
            Logger.debug("setGoToWebsiteCallback", "edit_website url -> ${view?.edit_website?.text.toString()}")
            // Saves the address bar's text when there is a view, else the URL handed to the
            // callback.
            vm().saveCurSearch(view?.edit_website?.text?.toString() ?: url, 0L)
        }

        val pageListener = object: WebClient.PageListener {
            override fun onUrlChanged(url: String) {
                // 可能Window已被close
                if (view?.edit_website == null) {
                    return
                }
                // White behind real pages, transparent on the default page; the address bar and
                // buttons follow through showSearchBarByUrl.
                if (url != DEF_PAGE) {
                    view!!.layout_webview.setBackgroundColor(Color.WHITE)
                    webview.setBackgroundColor(Color.WHITE)
                } else {
                    view!!.layout_webview.setBackgroundColor(Color.TRANSPARENT)
                }
                showSearchBarByUrl(url)
            }
            override fun onUrlVisited(url: String, isFirstTime: Boolean) {
                vm().markUrlLoad(url)
                Logger.debug(TAG, "urlLoadVisit -> $isFirstTime")
            }

            override fun onPageLoaded(url: String) {

            }

        }
        val pageActionListener = object: WebClient.PageActionListener {
            override fun onSearchClick() {
                goToSearch("")
            }
        }

        // Each web view gets its own WebClient and listeners, built around that view.
        val webClient = WebClient(webview)
        webClient.apply {
            setPageListener(pageListener)
            setPageActionListener(pageActionListener)
        }

        webview.webViewClient = webClient

        val chromeClient = object : ChromeClient() {
            // Leaving video fullscreen: restores portrait if it was switched, tells the video it
            // is hidden, and brings back the page, bars and app bar.
            override fun onHideCustomView() {
                turnOffFullscreenModeIfNeed()

                customView = null
                if (customViewCallback != null) {
                    customViewCallback!!.onCustomViewHidden()
                }

                view!!.layout_webview.visibility = View.VISIBLE
                view!!.layout_bottom_bar.visibility = View.VISIBLE
                view!!.layout_appbar.visibility = View.VISIBLE
                view!!.layout_fullscreen.removeAllViews()
                view!!.layout_fullscreen.visibility = View.GONE
                super.onHideCustomView()
            }

            // Entering video fullscreen: hides the page, bottom bar and app bar, hosts the video
            // in layout_fullscreen, and keeps it and its callback for later teardown.
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                turnOnFullScreenModeIfNeed()

                this@BrowserFragment.view!!.layout_webview.visibility = View.GONE
                this@BrowserFragment.view!!.layout_bottom_bar.visibility = View.GONE
                this@BrowserFragment.view!!.layout_appbar.visibility = View.GONE
                this@BrowserFragment.view!!.layout_fullscreen.visibility = View.VISIBLE
                this@BrowserFragment.view!!.layout_fullscreen.addView(view)

                customView = view
                customViewCallback = callback
                super.onShowCustomView(view, callback)
            }
        }

        // Two chooser routes: the single-Uri callback from the older hook, and the Uri-array
        // callback with params from the newer one.
        chromeClient.setOpenFileChooserCallback {
            api21BeforeFileChooser(it)
        }
        chromeClient.setShowFileChooserCallback { valueCallback, fetchParam ->
            api21AfterFileChooser(valueCallback, fetchParam)
        }

        chromeClient.setReceivedTitleCallback { view, title ->
            vm().setWebTitle(view, title)
            Logger.debug(TAG, "webcallback title -> $title")
        }

        chromeClient.setReceivedIconCallback { view, icon ->
            vm().setWebIcon(view, icon)
            Logger.debug(TAG, "webcallback logo -> ${icon?.let { describeBitmap(it) }}")
        }

        // The bar is hidden at 0 and 100 and shown in between, e.g. 45 shows it filled to 45.
        chromeClient.setProgressCallback {
            webview.bridgeHelper.onProgressChanged(it)

            Logger.debug(TAG, "progress -> $it")
            view?.progressbar?.apply {
                visibility = if(it == 0 || it == 100) View.GONE else View.VISIBLE
            }
            view?.progressbar?.setProgress(it)
        }

        webview.webChromeClient = chromeClient
    }

    /**
     * One request at a time: a pending callback is answered with null first. If no activity can
     * handle the intent the callback is dropped and false is returned.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun api21AfterFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        if (uploadMessageUris != null) {
            uploadMessageUris!!.onReceiveValue(null)
            uploadMessageUris = null
        }

        uploadMessageUris = filePathCallback
        val intent = fileChooserParams?.createIntent()
        try {
            startActivityForResult(intent, REQUEST_SELECT_FILE)
        } catch (e: ActivityNotFoundException) {
            uploadMessageUris = null
            return false
        }

        ReLockHelper.skipNextLock()
        return true
    }

    /**
     * Pending chooser callbacks, one per route; onActivityResult answers and clears them.
     */
    var uploadMessage: ValueCallback<Uri>? = null
    var uploadMessageUris: ValueCallback<Array<Uri>>? = null

    /**
     * acceptType and capture are not read; the chooser always asks for images.
     */
    private fun api21BeforeFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String? = null, capture: String? = null) {
        uploadMessage = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(Intent.createChooser(i, getString(R.string.webview_image_chooser)), FILECHOOSER_RESULTCODE, null)

        ReLockHelper.skipNextLock()
    }

    private fun webviewDefLoad() {
        webview.loadUrl(DEF_PAGE)
    }

    /**
     * Compares the URL without query and fragment, e.g. DEF_PAGE followed by ?q=a#x counts as the
     * default page; a view with no URL gives false.
     */
    private fun isDefPageShown(target: VaultWebView): Boolean {
        val current = target.url ?: return false
        return current.substringBefore('#').substringBefore('?') == DEF_PAGE
    }

    /**
     * Back walks the web history first; only with no history left does the fragment leave, logging
     * bookmark and tab counts and posting the rate dialog event.
     */
    override fun onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack()
            if (vm().curWebsite == DEF_PAGE) {
                Analytics.logEvent("pre", "browser_home")
            } else {
                Analytics.logEvent("back", pageName())
            }
        } else {
            Analytics.logEvent("back", "browser_home")
            super.onBackPressed()
            Analytics.logBookmarkCount(vm().bookmarkCount)
            Analytics.logTabCount(TabManager.tabCount())
            vm().shortcutCountStatistic()
            EventBus.get("event_show_rate_dialog_if_need").post(0)
        }
    }

    override fun pageName() = "browser"

    /**
     * On confirm, runs the same leave-and-log steps as onBackPressed but calls the base method
     * directly, so web history is skipped.
     */
    private fun exitBrowser() {
        WarnDialog().setTitle(getString(R.string.action_delete)).setContent(getString(R.string.exit_browser_tip))
                .setPositiveButton(getString(R.string.action_exit))
                .setNegativeButton(getString(R.string.action_cancel))
                .setPositiveClick {
                    super.onBackPressed()
                    Analytics.logBookmarkCount(vm().bookmarkCount)
                    Analytics.logTabCount(TabManager.tabCount())
                    vm().shortcutCountStatistic()
                    EventBus.get("event_show_rate_dialog_if_need").post(0)
                }.show(childFragmentManager, "dialog")
    }

    /**
     * An empty URL is treated like the default page: address bar, bookmark and refresh hidden with
     * a close icon; any other URL shows them with a back arrow.
     */
    private fun showSearchBarByUrl(url: String) {
        if (url.isNotEmpty() && url != DEF_PAGE) {
            view!!.edit_website?.show()
            view!!.image_bookmark.show()
            view!!.image_refresh.show()
            view!!.image_close_fragment.setImageDrawable(resources.getDrawable(R.drawable.ic_arrow_back))
        } else {
            view!!.edit_website?.hide()
            view!!.image_bookmark.hide()
            view!!.image_refresh.hide()
            view!!.image_close_fragment.setImageDrawable(resources.getDrawable(R.drawable.ic_close))
        }
    }

    /**
     * Switches only when the activity is locked to portrait, so landscape then marks that
     * fullscreen was turned on, which turnOffFullscreenModeIfNeed checks.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun turnOnFullScreenModeIfNeed() {
        val activity = requireActivity()

        if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // xor flips each of the three flags against the current decor visibility.
                val uiOptions = activity.window.decorView.systemUiVisibility xor
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION xor View.SYSTEM_UI_FLAG_FULLSCREEN xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                activity.window.decorView.systemUiVisibility = uiOptions
            } else {
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun turnOffFullscreenModeIfNeed() {
        val activity = requireActivity()

        // Restores portrait and clears the system UI flags; once the orientation is portrait,
        // further calls do nothing.
        if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * Opens the tab switcher with the selected tab's id, or an empty id if none, then calls
     * updateTabsCount.
     */
    private fun initTabSwitcher() {
        view!!.image_switcher_bg?.onSingleClick {
            if (vm().curWebsite == DEF_PAGE) {
                Analytics.logEvent("multi_window", "browser_home")
            } else {
                Analytics.logEvent("multi_window", pageName())
            }
            val currentTabId = selectedTab?.id ?: ""
            navigate(R.id.action_browserFragment_to_tabSwitcherFragment, TabSwitcherFragmentArgs(currentTabId).toBundle())
        }

        vm().updateTabsCount()
    }

    companion object {
        /**
         * Asset page used as home; compared by exact string everywhere except isDefPageShown,
         * which strips query and fragment.
         */
        const val DEF_PAGE = "file:///android_asset/private_search.html"
        const val TAG = "BrowserFragment"
        /**
         * Request codes for the two chooser routes, told apart in onActivityResult.
         */
        const val FILECHOOSER_RESULTCODE = 104
        const val REQUEST_SELECT_FILE = 100
        /**
         * Handler names the page's script calls through the bridge.
         */
        const val REGISTER_GET_ALL_BOOKMARK = "getAllBookmark"
        const val REGISTER_DELETE_BOOKMARK = "deleteBookmark"
        const val REGISTER_CLICK_BOOKMARK = "clickBookmark"
        const val SAVE_INS_CURRENT_WEBSITE = "save_ins_current_website"
    }
}
