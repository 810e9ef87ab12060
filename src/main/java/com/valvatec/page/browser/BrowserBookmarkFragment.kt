/*
 * Shows the saved browser bookmarks as a list. A bookmark can be opened, edited or deleted from a
 * per-row popup menu, or several can be deleted at once in a multi-select editing mode. The view
 * model owns the bookmarks, the editing flag and the selector. The fragment binds a RecyclerBinder
 * to it under "_bookmark_data" and reacts to three named view-model events that switch the
 * empty-state views, the edit bar and row refreshes. onCreate registers those handlers,
 * onViewCreated builds the toolbar and list, and onStart asks for data. Every exit goes through
 * popSelf, which removes the fragment and posts a bus event.
 */
package com.valvatec.page.browser

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvobex.cal.privacy.R
import com.valvatec.common.dialog.WarnDialog
import com.valvatec.common.ui.BaseFragment
import com.valvatec.pojo.browser.Bookmark
import base.event.bus.EventBus
import lib.ui.recycler.binding.RecyclerBinder
import com.valvatec.common.onSingleClick
import com.valvatec.common.show
import com.valvatec.common.hide
import core.Analytics

class BrowserBookmarkFragment : BaseFragment<BrowserBookmarkVM>() {

    override fun pageName(): String = "bookmark"

    override fun layoutId(): Int = R.layout.fragment_browser_record_list

    override fun getNavigateId(): Int = R.id.browserBookmarkFragment

    /**
     * Both the system back key and the toolbar arrow arrive here. A first press while editing only
     * leaves editing mode and keeps the page open; otherwise the page is closed.
     */
    override fun onBackPressed() {
        // 展示编辑态，先取消编辑态
        if (vm().editing) {
            vm().editing = false
            return
        }
        popSelf()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.select, menu)
        return super.onCreateActionMode(mode, menu)
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        refreshActionMode()
        return super.onPrepareActionMode(mode, menu)
    }

    /**
     * The clicked item is not inspected, so any action item toggles between selecting every row
     * and selecting none.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        vm().selector.run {
            if (isAllSelected()) {
                unselectAll()
            } else {
                selectAll()
            }
        }
        return super.onActionItemClicked(mode, item)
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        super.onDestroyActionMode(mode)
        vm().editing = false // 用户点击返回键，退出编辑态
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler looks views up with requireView(), so it needs the event to arrive while the
        // view exists. The Boolean must be non-null: true shows the empty image and the
        // no_bookmark text, false hides both.
        vm().bindVmEventHandler(this, "_bookmark_no_bookmark") { noBookmark: Boolean? ->
            if (noBookmark!!) {
                requireView().findViewById<ImageView>(com.valvatec.R.id.image_no_record).show()
                requireView().findViewById<TextView>(com.valvatec.R.id.text_img_content).text =
                    getString(R.string.no_bookmark)
                requireView().findViewById<TextView>(com.valvatec.R.id.text_img_content).show()
            } else {
                requireView().findViewById<ImageView>(com.valvatec.R.id.image_no_record).hide()
                requireView().findViewById<TextView>(com.valvatec.R.id.text_img_content).hide()
            }
        }

        vm().bindVmEventHandler(this, "_bookmark_edit_changed") { enable: Boolean? ->
            requireNotNull(enable)
            enableEditBar(requireView().findViewById<Toolbar>(com.valvatec.R.id.toolbar), enable)
            (vm().getBinding("_bookmark_data") as RecyclerBinder?)?.notifyDataSetChanged()
            if (enable) {
                requireView().findViewById<FrameLayout>(com.valvatec.R.id.layout_edit).show()
            } else {
                requireView().findViewById<FrameLayout>(com.valvatec.R.id.layout_edit).hide()
            }
        }

        // A position of -1 redraws the whole list, such as after select-all; any other value
        // redraws just that row. The delete button is enabled only while at least one row is
        // selected.
        vm().bindVmEventHandler(this, "_bookmark_select_changed") { pos: Int? ->
            requireNotNull(pos)
            (vm().getBinding("_bookmark_data") as RecyclerBinder?)?.run {
                if (pos == -1) {
                    notifyDataSetChanged()
                } else {
                    notifyItemChanged(pos)
                }
            }
            requireView().findViewById<TextView>(com.valvatec.R.id.text_delete).isEnabled =
                vm().selector.count() > 0
            refreshActionMode()
        }
    }

    override fun onStart() {
        super.onStart()
        // Data is requested on every start, so the list is reloaded when the page becomes visible
        // again.
        vm().initData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolBar()
        initBookmarks()
    }

    private fun initBookmarks() {
        RecyclerBinder.Builder().run {
            layoutManager(LinearLayoutManager(requireContext()))
            recyclerView(requireView().findViewById<RecyclerView>(com.valvatec.R.id.rv_record_list))
            // The shared record-item layout is reused, and its date text is always hidden for
            // bookmarks. In editing mode the checkbox gets the row's selection state; otherwise it
            // gets null.
            item(R.layout.layout_browser_record_item, null) { _, dataBinder, bookmark: Bookmark, pos ->
                val textDate = dataBinder.itemView.findViewById<TextView>(R.id.text_date)
                val layoutRecordItem =
                    dataBinder.itemView.findViewById<ConstraintLayout>(R.id.layout_record_item)
                val imageMoreOption =
                    dataBinder.itemView.findViewById<ImageView>(R.id.image_record_item_option)
                dataBinder.check(R.id.check, if (vm().editing) vm().selector.isSelected(pos) else null, true)
                textDate.hide()
                if (vm().editing) {
                    imageMoreOption.hide()
                } else {
                    imageMoreOption.show()
                }
                imageMoreOption.setImageResource(R.drawable.ic_item_more_option)

                imageMoreOption.onSingleClick {
                    Analytics.track("more", pageName())
                    popupItemMoreOption(it, bookmark)
                }
                // A bookmark with no title shows its url twice, as both title and address.
                dataBinder.text(
                    R.id.text_website_title,
                    if (bookmark.title == null) {
                        bookmark.url
                    } else {
                        bookmark.title
                    }
                )
                dataBinder.text(R.id.text_website_addr, bookmark.url)
                dataBinder.image(
                    R.id.image_website_logo,
                    if (bookmark.icon == null) R.drawable.ic_web else bookmark.icon
                )
            }
            // In editing mode a tap only toggles the row's selection. Otherwise it opens the page,
            // which requires a non-null url.
            itemClick<Bookmark> { v, bookmark, pos ->
                if (vm().editing) {
                    vm().selector.toggle(pos)
                } else {
                    goToWebsiteByUrl(bookmark.url!!)
                    Analytics.track("enter_webpage", pageName())
                }
            }
            // A long press enters editing mode with the pressed row already selected. Returning
            // true consumes the press in both modes, so no click follows it.
            itemLongClick<Bookmark> { v, bookmark, pos ->
                if (!vm().editing) {
                    vm().editing = true
                    vm().selector.select(pos)
                }
                true
            }
            build()
        }.apply {
            // Deletion of the selected rows only runs after the user confirms in the warning
            // dialog.
            requireView().findViewById<TextView>(com.valvatec.R.id.text_delete).onSingleClick {
                // 弹出对话框
                WarnDialog().setTitle(getString(R.string.action_delete))
                    .setContent(getString(R.string.delete_bookmarks_tip))
                    .setPositiveButton(getString(R.string.action_ok))
                    .setNegativeButton(getString(R.string.action_cancel))
                    .setPositiveClick {
                        Analytics.trackResult("delete", "true")
                        vm().deleteSelect()
                    }.show(childFragmentManager, "dialog")
            }
            // This is the key the event handlers pass to getBinding, so it must match for row
            // refreshes to work.
            vm().bind("_bookmark_data", this)
        }
    }

    private fun initToolBar() {
        requireView().findViewById<Toolbar>(com.valvatec.R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        requireView().findViewById<Toolbar>(com.valvatec.R.id.toolbar).title =
            getString(R.string.action_bookmarks)
    }

    private fun popSelf() {
        Analytics.track("back", pageName())
        // The bus payload is a bare Any(), so listeners react to the event name alone.
        parentFragmentManager.beginTransaction().remove(this).commit()
        EventBus.get("event_pop_browser_search_or_history").post(Any())
    }

    /**
     * The url is sent to the browser before this page closes itself.
     */
    private fun goToWebsiteByUrl(url: String) {
        EventBus.get("event_send_search_or_website_to_browser").post(url)
        popSelf()
    }

    private fun popupItemMoreOption(anchor: View, bookmark: Bookmark) {
        val pop = PopupMenu(requireContext(), anchor)
        pop.inflate(R.menu.browser_bookmark_more)
        val moreEdit = pop.menu.findItem(R.id.action_menu_bookmark_edit)
        val moreDelete = pop.menu.findItem(R.id.action_menu_bookmark_delete)
        // The leading "*" at index 0 is covered by an ImageSpan for indices 0 to 1. For example,
        // "* Edit" shows the edit icon, a space, then "Edit".
        moreEdit.title = SpannableStringBuilder("* " + getString(R.string.action_edit)).apply {
            setSpan(ImageSpan(requireContext(), R.drawable.ic_edit), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        moreDelete.title = SpannableStringBuilder("* " + getString(R.string.action_delete)).apply {
            setSpan(ImageSpan(requireContext(), R.drawable.ic_trashcan), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Returning true marks the edit and delete items as handled; any other id is left
        // unhandled.
        pop.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_menu_bookmark_edit -> {
                    Analytics.track("edit_bookmark", pageName())
                    popupEditBookmarkDialog(bookmark)
                    true
                }
                R.id.action_menu_bookmark_delete -> {
                    Analytics.track("delete_bookmark", pageName())
                    vm().deleteBookmark(bookmark)
                    true
                }
                else -> false
            }
        }
        pop.show()
    }

    private fun popupEditBookmarkDialog(bookmark: Bookmark) {
        // The name field is prefilled with the title, or with the url when there is no title, and
        // a non-null url is required either way.
        EditBookmarkDialog().setBookmarkName(
            if (bookmark.title == null) {
                bookmark.url!!
            } else {
                bookmark.title!!
            }
        ).setBookmarkUrl(bookmark.url!!).setSaveClick { _, name, url ->
            vm().editBookmark(bookmark.apply {
                title = name
                this.url = url
            })
        }.show(childFragmentManager, "edit_bookmark_dialog")
    }

    private fun refreshActionMode() {
        // The title shows the selected count, such as 3 in the n_selected string. The select icon
        // shows as checked only when every row is selected.
        setActionModeTitle(getString(R.string.n_selected, vm().selector.count()))
        if (vm().selector.isAllSelected()) {
            setActionModeIcon(R.id.action_menu_select, R.drawable.ic_checked)
        } else {
            setActionModeIcon(R.id.action_menu_select, R.drawable.ic_check)
        }
    }

}
