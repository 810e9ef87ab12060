/*
 * Shows the browser start page: a search box and a four-column grid of bookmarks from
 * BrowserHomeVM. Pressing Enter in the box, or tapping a bookmark, navigates to the browser page
 * with the trimmed text or the bookmark URL as its argument. Long-pressing a state-0 bookmark
 * offers removal, which the view model performs before reloading the list. The grid is bound to
 * the DATA key in onViewCreated, and the load that fills it starts in onActivityCreated.
 */
package com.valvatec.page.browser

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import com.pelvobex.cal.privacy.R
import com.valvatec.common.dialog.BrowserGuideDialog
import com.valvatec.common.ui.BaseFragment
import com.valvatec.pojo.browser.Bookmark
import lib.ui.recycler.binding.RecyclerBinder
import lib.app.ads.InterstitialAdManager
import lib.app.util.SoftKeyboardListener
import lib.app.util.SoftKeyboardObserver
import core.AppSettings
import core.Analytics
import java.util.Locale

class BrowserHomeFragment : BaseFragment<BrowserHomeVM>() {
    override fun layoutId() = R.layout.fragment_browser_home

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        vm().initData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The keyboard is hidden from the search box first so it does not stay open after leaving
        // the page.
        requireView().findViewById<Toolbar>(com.valvatec.R.id.toolbar).setNavigationOnClickListener {
            requireView().findViewById<EditText>(com.valvatec.R.id.edit_search)?.let { hideKeyboard(it) }
            onBackPressed()
        }
        // The guide dialog is hosted by the child fragment manager, and it appears only when
        // AppSettings says the guide should be shown.
        popupGuideDialogIfNeed(requireContext())
        setEditText()
        val binder = initRecyclerViewBinding()
        vm().bind(BrowserHomeVM.DATA, binder)

    }


    private fun setEditText() {

        // The search icon swaps to the white version while the keyboard is up.
        SoftKeyboardObserver(requireActivity()).register(object : SoftKeyboardListener{
            override fun onKeyboardShown(height: Int) {
                requireView().findViewById<EditText>(com.valvatec.R.id.edit_search)?.let { edit ->
                    edit.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_white, 0, 0, 0)
                }
            }

            // When the keyboard closes, the icon is restored and the box is made focusable again
            // and refocused, so its cursor stays visible.
            override fun onKeyboardHidden(height: Int) {
                requireView().findViewById<EditText>(com.valvatec.R.id.edit_search)?.let { edit ->
                    edit.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
                    edit.isFocusable = true;
                    edit.isFocusableInTouchMode = true;
                    edit.isCursorVisible = true;
                    edit.requestFocus()
                }
            }
        })

        requireView().findViewById<EditText>(com.valvatec.R.id.edit_search).setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only events that have a KeyEvent with the Enter key count, and they need either
                // the Go action or a key-down; a Go action arriving with a null event falls
                // through and returns false.
                if (event != null &&
                    (EditorInfo.IME_ACTION_GO == actionId || event.action == KeyEvent.ACTION_DOWN) &&
                    event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard(view)
                    // The trimmed text is logged here and read again for the navigation argument,
                    // so both carry the same value.
                    Analytics.trackInput("input", requireView().findViewById<EditText>(com.valvatec.R.id.edit_search).text.toString().trim(), pageName())
                    navigate(R.id.action_browserHomeFragment_to_browserFragment,
                        BrowserFragmentArgs(requireView().findViewById<EditText>(com.valvatec.R.id.edit_search).text.toString().trim()).toBundle())
                    // Returning true consumes the Enter press.
                    return true
                }
                return false
            }
        })
    }


    /**
     * An interstitial is requested with this placement key on every detach of the fragment.
     */
    override fun onDetach() {
        super.onDetach()
        InterstitialAdManager.showInterstitial("page_back_interstitial")
    }

    /**
     * 隐藏键盘
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }


    private fun popupGuideDialogIfNeed(context: Context){
        if (AppSettings.shouldShowGuide(context)) {
            BrowserGuideDialog().show(childFragmentManager, "dialog")
        }
    }

    /**
     * The binder built here is what BrowserHomeVM fills through the DATA key.
     */
    private fun initRecyclerViewBinding(): RecyclerBinder {
        return RecyclerBinder.Builder().run {
            setRecyclerView(requireView().findViewById(com.valvatec.R.id.recycler_website))
            // The grid has four columns, so the fifth bookmark starts a second row.
            setLayoutManager(GridLayoutManager(context, 4))
            setItem(R.layout.item_browser_bookmark, null, BookmarkBinder)
            setOnItemClickListener(object :
                RecyclerBinder.OnItemClickListener<Bookmark> {
                override fun onItemClick(
                    view: View,
                    value: Bookmark,
                    position: Int
                ) {

                    // Bookmarks in sync state 1 also log their group, lowercased with the default
                    // locale; these bookmarks are expected to have both a URL and a group.
                    if (value.syncState == 1){
                        Analytics.track("visit", value.url!!, pageName() , value.group!!.lowercase(
                            Locale.getDefault()
                        ) )
                    }else{
                        Analytics.track("visit", value.url!!, pageName())
                    }
                    // The bookmark URL becomes the browser page's argument, the same route the
                    // search box uses.
                    navigate(R.id.action_browserHomeFragment_to_browserFragment, BrowserFragmentArgs(
                        value.url!!
                    ).toBundle())

                }
            })

            setOnItemLongClickListener(object :
                RecyclerBinder.OnItemLongClickListener<Bookmark> {
                override fun onItemLongClick(
                    view: View,
                    value: Bookmark,
                    position: Int
                ): Boolean {
                    // only bookmarks in state 0 offer the remove menu
                    if (value.syncState == 0)
                        showPopupMenu(view, value)
                    // Returns true for every bookmark, so the long press counts as handled even
                    // when no menu appears.
                    return true
                }
            })
            build()
        }
    }


    /**
     * The menu is anchored to the long-pressed cell and inflated from browser_home.
     */
    private fun showPopupMenu(v: View, bookmark: Bookmark) {
        val popupMenu = PopupMenu(context, v)
        popupMenu.inflate(R.menu.browser_home)
        popupMenu.setOnMenuItemClickListener(object :
            PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {

                // Any item other than remove is left unhandled by returning false.
                if (item.itemId != R.id.action_menu_remove) {
                    return false;
                }
                // The view model deletes the bookmark off the main thread and reloads the grid
                // only if the delete succeeds.
                vm().delBookmark(bookmark)
                return true
            }

        })
        popupMenu.show()
    }

    override fun getNavigateId(): Int = R.id.browserHomeFragment

    /**
     * This page name tags the input and visit analytics events sent from this fragment.
     */
    override fun pageName(): String {
        return "browser_home"
    }


}
