/*
 * Shows a search screen with an editable field over a list of past searches. Picking an entry or
 * pressing enter in the field posts the text on the event bus and removes this fragment. The view
 * model feeds the list through "_search_data" and the clear button's enabled state through
 * "_search_clearable". Removing one entry from the long-press menu, or all entries from the
 * confirm dialog, also goes through the view model. Every exit ends in popSelf. The field's
 * focusability follows the soft keyboard and a second tap.
 */
package com.valvatec.page.browser

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.PopupMenu
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvobex.cal.privacy.R
import com.valvatec.common.dialog.WarnDialog
import com.valvatec.common.ui.BaseFragment
import com.valvatec.pojo.browser.SearchHistory
import lib.app.ui.util.feedback.HapticFeedback
import lib.app.util.SoftKeyboardListener
import lib.app.util.SoftKeyboardObserver
import core.Analytics
import com.valvatec.common.onSingleClick
import base.event.bus.EventBus
import lib.ui.recycler.binding.RecyclerBinder
import kotlinx.android.synthetic.main.fragment_search_history.*

class BrowserSearchHistoryFragment : BaseFragment<BrowserSearchVM>() {
    companion object {
        const val TAG = "BrowserSearchHistoryFragment"
    }

    // Built lazily from the fragment's arguments by BrowserSearchHistoryFragmentArgs.fromBundle,
    // so a missing or null url throws when args is first read, in onViewCreated.
    private val args by navArgs<BrowserSearchHistoryFragmentArgs>()

    override fun layoutId() = R.layout.fragment_search_history

    override fun pageName() = "browser_search_history"

    override fun getNavigateId() = R.id.browserSearchHistoryFragment

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Asks the view model to load its data; in the fragment lifecycle this runs after
        // onViewCreated has already bound the list to "_search_data".
        vm().initData()
    }

    // Back goes through popSelf so the pop event is posted just as on every other exit.
    override fun onBackPressed() {
        popSelf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate, before the view exists; the handler touches text_clear, so it
        // relies on events arriving after the view is created, and a null value makes the !!
        // throw.
        vm().bindVmEventHandler(this, "_search_clearable") { clearable: Boolean? ->
            text_clear.isEnabled = clearable!!
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initSearchBar()
        // Prefills the field with the url argument and puts the cursor after it; for "abc" the
        // selection lands at 3.
        edit_search.setText(args.url)
        edit_search.setSelection(edit_search.text.length)
        // Only empties the field; the history list and the field's focus state stay as they are.
        image_clear_edit_search_content.onSingleClick {
            edit_search.setText("")
        }
        text_cancel.onSingleClick {
            Analytics.trackClick("cancel", pageName())
            popSelf()
        }
        // Clearing everything needs confirmation: only the positive button calls deleteAll, while
        // the negative one just records the cancel through CancelClickHandler.
        text_clear.onSingleClick {
            val dialog = WarnDialog()
                .setTitle(getString(R.string.title_clear_search_history))
                .setContent(getString(R.string.clear_all_search_history))
                .setNegativeButton(getString(R.string.action_cancel))
                .setPositiveButton(getString(R.string.title_clear_search_history))
                .setNegativeClick(CancelClickHandler)
                .setPositiveClick {
                    Analytics.trackAction("clear", "browser_search_history_clear", "clear")
                    vm().deleteAll()
                }
            dialog.show(childFragmentManager, "dialog")
            // Logged as soon as the dialog is shown, whichever button is pressed later.
            Analytics.trackShow("imp", "browser_search_history_clear")
        }

        // Each row is inflated from layout_browser_search_item and filled by SearchHistoryBinder;
        // a tap opens the entry and a long press offers removal.
        val recyclerBinder = RecyclerBinder.Builder()
            .also { it.setLayoutManager(LinearLayoutManager(requireContext())) }
            .also { it.setRecyclerView(rv_search_history) }
            .also { it.setOnViewBindListener(R.layout.layout_browser_search_item, null, SearchHistoryBinder) }
            .also {
                it.setOnItemClickListener(object : RecyclerBinder.OnItemClickListener<SearchHistory> {
                    override fun onItemClick(view: View, data: SearchHistory, position: Int) {
                        Analytics.trackClick("enter_webpage", pageName())
                        HapticFeedback.hideSoftInput(requireContext(), view)
                        // Records the chosen entry before goToSearch removes this fragment. Its
                        // content must be non-null.
                        vm().updateSearch(data)
                        goToSearch(data.content!!)
                    }
                })
            }
            .also {
                it.setOnItemLongClickListener(object : RecyclerBinder.OnItemLongClickListener<SearchHistory> {
                    override fun onItemLongClick(view: View, data: SearchHistory, position: Int): Boolean {
                        showPopupMenu(view, data)
                        // Returning true marks the long press as handled.
                        return true
                    }
                })
            }
            .build()

        // Connects the list to the view model's "_search_data" so the rows follow what it
        // publishes.
        vm().bind("_search_data", recyclerBinder)
    }

    private fun showPopupMenu(view: View, data: SearchHistory) {
        val popupMenu = PopupMenu(requireContext(), view)
        // Only action_menu_remove is acted on; any other item from browser_home falls through and
        // returns false.
        popupMenu.inflate(R.menu.browser_home)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_menu_remove -> {
                    Analytics.trackClick("clear_item", pageName())
                    // Removes just this entry; the dialog's deleteAll is the only path that clears
                    // them all.
                    vm().delSearch(data)
                    return@setOnMenuItemClickListener true
                }
            }
            return@setOnMenuItemClickListener false
        }
        popupMenu.show()
    }

    // The same event carries both typed text and a picked history entry; the fragment closes right
    // after posting.
    private fun goToSearch(url: String) {
        EventBus.get("event_send_search_or_website_to_browser").post(url)
        popSelf()
    }

    // Focuses the field and opens the keyboard at once. From then on, hiding the keyboard makes
    // the field non-focusable, and showing it restores focus only if the field still holds focus.
    private fun initSearchBar() {
        edit_search.let {
            it.isFocusable = true
            it.isFocusableInTouchMode = true
            it.isCursorVisible = true
            it.requestFocus()
            HapticFeedback.showSoftInput(requireContext(), it)
            SoftKeyboardObserver(requireActivity())
                .register(object : SoftKeyboardListener {

                    override fun onKeyboardHidden(height: Int) {
                        // The observer is tied to the activity, so edit_search can be null here
                        // once the view is destroyed, and ?.let then skips the update.
                        edit_search?.let {
                            it.isFocusable = false
                            it.isFocusableInTouchMode = false
                            it.isCursorVisible = false
                        }
                    }

                    override fun onKeyboardShown(height: Int) {
                        edit_search?.let {
                            if (edit_search.hasFocus()) {
                                it.isFocusable = true
                                it.isFocusableInTouchMode = true
                                it.isCursorVisible = true
                                it.requestFocus()
                            }
                        }
                    }

                })

            // Handled only when a KeyEvent with KEYCODE_ENTER arrives together with either
            // IME_ACTION_GO or a key-down; the text is trimmed first, so "  news " is sent as
            // "news".
            it.setOnEditorActionListener { v, actionId, event ->
                if (event != null && (EditorInfo.IME_ACTION_GO == actionId || event.action == KeyEvent.ACTION_DOWN) && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    val trim = edit_search.editableText.toString().trim()
                    HapticFeedback.hideSoftInput(requireContext(), v)
                    goToSearch(trim)
                    return@setOnEditorActionListener true
                }
                // False leaves every other editor action to the default handling.
                return@setOnEditorActionListener false
            }

            it.onSingleClick { view ->
                HapticFeedback.showSoftInput(requireContext(), view)
            }
        }

        // every second touch makes the search field editable again
        var touchCount = 0
        // Counts only ACTION_DOWN. The first tap leaves touchCount at 1. The second reaches 2,
        // restores focusability and resets the count to 0.
        edit_search.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) touchCount++
            if (touchCount == 2) {
                touchCount = 0
                edit_search.let {
                    it.isFocusable = true
                    it.isFocusableInTouchMode = true
                    it.isCursorVisible = true
                }
            }
            // Returning false lets the touch go on to the field's normal handling.
            return@setOnTouchListener false
        }
    }

    // The fragment removes itself with a plain commit, then posts the pop event so listeners know
    // it is gone.
    private fun popSelf() {
        parentFragmentManager.beginTransaction()
            .remove(this@BrowserSearchHistoryFragment)
            .commit()
        EventBus.get("event_pop_browser_search_or_history").post(Any())
    }
}
