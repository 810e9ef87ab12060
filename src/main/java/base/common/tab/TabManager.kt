package base.common.tab

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import base.common.data.model.TabEntity
import base.common.session.SessionHolder

/** The open tabs, in memory, with the selected tab of each session. Called on the main thread. */
object TabManager {
    val instance get() = this

    private val tabs = MutableLiveData<List<TabEntity>>(emptyList())
    private val selected = MutableLiveData<Map<Long, TabEntity>>(emptyMap())

    private fun session() = SessionHolder.current().sessionId()
    private fun all() = tabs.value.orEmpty()
    private fun ofSession() = all().filter { it.sessionId == session() }

    fun tabsLiveData(): LiveData<List<TabEntity>> = tabs

    /** The selected tab of each session, by session id. */
    fun selectedTabsLiveData(): LiveData<Map<Long, TabEntity>> = selected

    fun tabCount() = ofSession().size

    fun hasTabs() = tabCount() > 0

    fun currentTab() = selected.value?.get(session())

    /** A new tab becomes its session's selected tab. */
    fun addTab(tab: TabEntity) {
        tabs.value = all() + tab
        selectTab(tab)
    }

    fun selectTab(tab: TabEntity) {
        selected.value = selected.value.orEmpty() + (tab.sessionId to tab)
    }

    /** Closing the selected tab selects the session's last tab, if one is left. */
    fun removeTab(tab: TabEntity) {
        tabs.value = all() - tab
        if (selected.value?.get(tab.sessionId) == tab) {
            val last = all().lastOrNull { it.sessionId == tab.sessionId }
            selected.value = if (last == null) selected.value.orEmpty() - tab.sessionId else selected.value.orEmpty() + (tab.sessionId to last)
        }
    }

    fun clearTabs() {
        tabs.value = emptyList()
        selected.value = emptyMap()
    }

    fun updateTab(id: String, url: String, title: String) {
        all().find { it.tabId == id }?.let {
            it.url = url
            it.title = title
            tabs.value = all()
        }
    }

    fun setPreview(tabId: String, preview: String) {
        all().find { it.tabId == tabId }?.let {
            it.preview = preview
            tabs.value = all()
        }
    }
}
