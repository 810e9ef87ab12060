/*
 * Shows the current session's browser tabs in a two-column grid and sends the user back into the
 * browser page. onCreate observes the view model's tab list and per-session selected tabs, and
 * keeps only entries for the current session id. Tab lists go to the adapter, and the selected tab
 * is stored on the view model for goBack. Closing one tab, whether by swipe or by adapter
 * callback, and closing all tabs both go through the view model. Adding, selecting or returning to
 * a tab navigates to the browser page with that tab's url and id.
 */
package com.valvatec.page.browser

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.valvatec.R
import com.valvatec.browser.SwipeToCloseTabListener
import com.valvatec.browser.TabGridItemDecorator
import com.valvatec.common.ui.BaseFragment
import base.common.tab.TabManager
import e.l.e.ViewUtils
import app.common.support.logging.core.output.Logger
import base.common.session.SessionHolder
import base.common.ui.page.PageFragment
import base.common.data.model.TabEntity
import core.Analytics

class TabSwitcherFragment : BaseFragment<TabSwitcherVM>(), PageFragment {

    private val args : TabSwitcherFragmentArgs by navArgs()

    private val tabsAdapter = TabSwitcherAdapter(this)

    private var firstTimeLoadingTabsList = true

    override fun layoutId() = R.layout.fragment_tab_switcher
    override fun pageName() = "multi_window"
    override fun getNavigateId(): Int {
        return R.id.tabSwitcherFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The previous count on the view model shows whether the list shrank. For example, a
        // stored count of 3 and a new list of 2 gives true. Because the count starts at 0, the
        // first emission never counts as a deletion.
        vm().tabs.observe(this, { tabs ->

            val sessionId = SessionHolder.current().sessionId()
            val tabsThisSession = tabs.filter { it.sessionId == sessionId }
            
            Logger.log("TabSwitcherFragment", tabsThisSession.toMutableList().toString())

            val wasATabDeleted = tabsThisSession.size < vm().tabsCount
            render(tabsThisSession, wasATabDeleted)
            vm().tabsCount = tabsThisSession.size
        })

        // The map is keyed by session id. A missing entry leaves selectedTab null, which makes
        // goBack open a new tab.
        vm().selectedTabs.observe(this, {
            val sessionId = SessionHolder.current().sessionId()
            val selectedTab = it[sessionId]
            vm().selectedTab = selectedTab
        })

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTabs()
        ViewUtils.setOnClick(requireView().findViewById(R.id.image_add_tab)){
            addTab()
        }
        // The delete-all button is shown again each time the view is created and hidden once it is
        // used.
        ViewUtils.show(requireView().findViewById(R.id.image_delete_all))
        ViewUtils.setOnClick(requireView().findViewById(R.id.image_delete_all)){
            Analytics.track("close_all", pageName())
            deleteAll()
            ViewUtils.hide(requireView().findViewById(R.id.image_delete_all))
        }
        ViewUtils.setOnClick(requireView().findViewById(R.id.image_go_back)){
            goBack()
        }
    }

    override fun onBackPressed() {
        goBack()
    }

    private fun deleteAll() {
        vm().deleteAll()
    }

    private fun addTab() {
        // The limit of 10 is checked against TabManager's total count. At the limit, only a toast
        // appears and nothing navigates.
        if (TabManager.instance.tabCount() < 10) {
            Analytics.track("new", pageName())
            // The new tab is registered with TabManager before navigating, so the browser page
            // gets its url and id.
            val currentTab = TabEntity().also {
                TabManager.instance.addTab(it)
            }
            navigate(R.id.action_tabSwitcherFragment_to_browserFragment,
                BrowserFragmentArgs(currentTab.url, currentTab.tabId).toBundle())
        } else {
            Toast.makeText(requireContext(), getString(R.string.browser_tabs_limit_tip) ,Toast.LENGTH_SHORT).show()
        }
    }

    /** 关闭 tab */
    override fun onTabDeleted(tab: TabEntity){
        Analytics.track("close_tab", pageName())
        vm().deleteTab(tab)
    }

    /** 切换 tab */
    override fun onTabSelected(tab: TabEntity){
        Analytics.track("enter_webpage", pageName())
        TabManager.instance.selectTab(tab)
        navigate(R.id.action_tabSwitcherFragment_to_browserFragment,
            BrowserFragmentArgs(tab.url, tab.tabId).toBundle())
    }

    private fun goBack() {
        Analytics.track("back", pageName())
        val currentTab = vm().selectedTab
        // With no selected tab in this session, back behaves like add, including the tab limit.
        if(currentTab == null){
            addTab()
        }else {
            navigate(
                R.id.action_tabSwitcherFragment_to_browserFragment,
                BrowserFragmentArgs(currentTab.url, currentTab.tabId).toBundle()
            )
        }
    }

    private fun render(tabs: List<TabEntity>, wasATabDeleted: Boolean) {
        tabsAdapter.updateData(tabs, wasATabDeleted)

        // Scrolling happens only on the first render, so later updates such as deletions don't
        // jump the grid back to the selected tab.
        if (firstTimeLoadingTabsList) {
            firstTimeLoadingTabsList = false
            scrollToShowCurrentTab()
        }
    }

    private fun scrollToShowCurrentTab() {
        // selectedTabId is an empty string when the argument was not passed, and the adapter
        // resolves the position from it.
        val adapterPosition = tabsAdapter.adapterPositionForTab(args.selectedTabId)
        requireView().findViewById<RecyclerView>(R.id.recycler_tabs).scrollToPosition(adapterPosition)
    }

    private fun initTabs() {
        val context = requireContext()
        requireView().findViewById<RecyclerView>(R.id.recycler_tabs).layoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.recycler_tabs).adapter = tabsAdapter
        tabGridItemDecorator = TabGridItemDecorator(context, args.selectedTabId)
        requireView().findViewById<RecyclerView>(R.id.recycler_tabs).addItemDecoration(tabGridItemDecorator)
        // Swipes are forwarded to onTabDeleted, so swiping and the adapter callback share the same
        // analytics and view-model path.
        ItemTouchHelper(SwipeToCloseTabListener(
            tabsAdapter, object : SwipeToCloseTabListener.Callback {
                override fun onTabDeleted(tab: TabEntity) {
                    this@TabSwitcherFragment.onTabDeleted(tab)
                }
            }
        ))
            .attachToRecyclerView(requireView().findViewById(R.id.recycler_tabs))
    }

    /**
     * This is assigned in initTabs, and reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tabGridItemDecorator: TabGridItemDecorator

    companion object {
        const val TAG = "TabSwitcherFragment"
    }

}
