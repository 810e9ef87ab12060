/*
 * Exposes TabManager's tab list and per-session selected-tab live data, plus state the fragment
 * writes back. Deletions update TabManager and the WebView cache first, then clear persisted
 * browser state in a viewModelScope coroutine.
 */
package com.valvatec.page.browser

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.valvatec.browser.WebViewCacheHelper
import com.valvatec.common.ui.BaseVM
import base.common.tab.BrowserStateStore
import base.common.tab.TabManager
import base.common.session.SessionHolder
import base.common.data.model.TabEntity
import kotlinx.coroutines.launch

class TabSwitcherVM(context: Context) : BaseVM(context) {

    var tabs = TabManager.instance.tabsLiveData()
    var selectedTabs = TabManager.instance.selectedTabsLiveData()
    /**
     * Set by the fragment from the current session's entry in selectedTabs, and null when that
     * session has none.
     */
    var selectedTab: TabEntity? = null
    /**
     * Last rendered tab count for the current session, written by the fragment after each render,
     * starting at 0.
     */
    var tabsCount = 0

    fun deleteAll(){
        TabManager.instance.clearTabs()
        WebViewCacheHelper.clearCache()
        // The session id is read before launching, so the coroutine acts on the session that was
        // current when the user asked.
        val sessionId = SessionHolder.current().sessionId()
        viewModelScope.launch {
            BrowserStateStore.clear(context, sessionId)
        }
    }

    fun deleteTab(tab: TabEntity) {
        TabManager.instance.removeTab(tab)
        WebViewCacheHelper.removeView(tab.tabId)
        val sessionId = SessionHolder.current().sessionId()
        viewModelScope.launch {
            BrowserStateStore.remove(context, tab.tabId, sessionId, tab.title)
        }
    }

}
