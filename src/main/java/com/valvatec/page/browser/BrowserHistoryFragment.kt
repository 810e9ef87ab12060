/*
 * Shows the browser history list, driven by its view model. Event handlers are registered in
 * onCreate, the list binder is built and bound to "_history_data" in onViewCreated, and initData
 * runs in onActivityCreated, which comes after both. Rows are either date headers or history
 * entries. Tapping an entry sends its URL over the event bus and closes the page, and a row's
 * option icon deletes that entry. The toolbar menu offers clear-all behind a confirmation dialog,
 * but only while the last clearable flag was true.
 */
package com.valvatec.page.browser

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.Analytics
import lib.base.ui.history.HistoryItem
import app.common.support.logging.core.output.Logger
import com.valvatec.common.onSingleClick
import com.valvatec.common.hide
import lib.app.ext.size
import com.valvatec.common.show
import base.event.bus.EventBus
import lib.ui.recycler.binding.RecyclerBinder
import com.pelvobex.cal.privacy.R
import com.valvatec.common.dialog.WarnDialog
import com.valvatec.common.ui.BaseFragment
import java.text.SimpleDateFormat

class BrowserHistoryFragment : BaseFragment<BrowserHistoryVM>() {

    override fun layoutId(): Int {
        return R.layout.fragment_browser_record_list
    }

    override fun pageName(): String {
        return "browser_history"
    }

    /**
     * Holds the latest "_history_clearable" value and starts false, so clear-all stays inert until
     * the view model reports true.
     */
    private var historiesClearable: Boolean = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreate registered the handlers and onViewCreated bound the list, so the
        // events that initData emits have receivers.
        vm().initData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes a null payload throw instead of being ignored.
        vm().bindVmEventHandler<Boolean>(this, "_history_clearable") { historiesClearable -> this.historiesClearable = historiesClearable!! }

        // 处理没有浏览记录
        vm().bindVmEventHandler<Boolean>(this, "_history_no_history") { hasNoHistory ->
            if(hasNoHistory!!) {
                // The handler calls requireView(), so an event delivered while the fragment has no
                // view throws IllegalStateException.
                requireView().findViewById<ImageView>(com.valvatec.R.id.image_no_record).show()
                (requireView().findViewById<TextView>(com.valvatec.R.id.text_img_content)).text = getString(R.string.no_history)
                (requireView().findViewById<TextView>(com.valvatec.R.id.text_img_content)).show()
            } else {
                requireView().findViewById<ImageView>(com.valvatec.R.id.image_no_record).hide()
                requireView().findViewById<TextView>(com.valvatec.R.id.text_img_content).hide()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar()
        initHistoryList()
    }

    private fun initHistoryList() {
        val recyclerBinder = RecyclerBinder.Builder()
        recyclerBinder.linearLayoutLayoutManager(LinearLayoutManager(requireContext()))
        recyclerBinder.recyclerView(requireView().findViewById(com.valvatec.R.id.rv_record_list))
        recyclerBinder.dataBinder(R.layout.layout_browser_record_item, null,
                object : RecyclerBinder.ItemBinder<HistoryItem> {
                    override fun bind(
                        view: RecyclerView,
                        dataBinder: RecyclerBinder.DataBinder,
                        item: HistoryItem,
                        position: Int
                    ) {

                        // Every row holds both the date text and the entry layout. Rows are
                        // recycled, so each bind sets the visibility of both again.
                        val layoutItem:ConstraintLayout = dataBinder.itemView().findViewById(R.id.layout_record_item)
                        val dateText:TextView = dataBinder.itemView().findViewById(R.id.text_date)
                        // Type 0 is a date header, and any other value is drawn as a history
                        // entry.
                        if(item.type == 0) {
                            // 日期类型
                            dateText.show()
                            layoutItem.hide()
                            val date = item.date!!
                            // Shows the "today" string when the header text equals the current day
                            // formatted as yyyy.MM.dd; otherwise it shows the header text
                            // unchanged.
                            dataBinder.bindText(R.id.text_date, if(isToday(date)) getString(R.string.today) else item.date)
                        } else {
                            // 浏览记录类型
                            dateText.hide()
                            // Falls back to the URL when the title is null, and binds null when
                            // both are null.
                            dataBinder.bindText(R.id.text_website_title, item.history?.title ?: item.history?.url)
                            dataBinder.bindText(R.id.text_website_addr, item.history?.url)
                            // Uses the ic_web drawable when the entry has no icon.
                            if (item.history?.icon == null) {
                                dataBinder.bindImg(
                                    R.id.image_website_logo,
                                    R.drawable.ic_web
                                )
                            } else {
                                dataBinder.bindImg(
                                    R.id.image_website_logo,
                                    item.history?.icon
                                )
                            }
                            // 图标
                            val menu = dataBinder.itemView().findViewById<View>(R.id.image_record_item_option)
                            menu.onSingleClick {
                                // Needs item.history to be non-null; otherwise !! throws on click.
                                vm().deleteHistory(item.history!!)

                                Analytics.click("clear_item", pageName())
                            }

                            layoutItem.show()
                            layoutItem.onSingleClick {
                                // Both history and its url must be non-null, or the click throws
                                // before anything is sent.
                                goToWebsiteByUrl(item.history!!.url!!)

                                Analytics.click("enter_webpage", pageName())

                                // Used only for the debug log below, and stays null when the entry
                                // has no icon.
                                var imgSize: String? = null
                                item.history?.icon?.let {
                                    imgSize = it.size()
                                }

                                Logger.d(TAG, "img size $imgSize")
                            }
                        }
                    }
                }
            )
        val binder = recyclerBinder.build()
        // The view model feeds the list data to this binder under the "_history_data" key.
        vm().bind("_history_data", binder)
    }

    private fun goToWebsiteByUrl(url: String) {
        // Posts the URL before closing, so the browser receives it while this page is being
        // removed.
        EventBus.from("event_send_search_or_website_to_browser").invoke(url)
        popSelf()
    }

    private fun isToday(dateString: String): Boolean {
        // Compares formatted strings, so a header counts as today only if it uses the same
        // yyyy.MM.dd pattern.
        return dateString == timestampToDateString(System.currentTimeMillis())
    }

    private fun initToolbar() {
        requireView().findViewById<Toolbar>(com.valvatec.R.id.toolbar).title = getString(R.string.title_history)
        requireView().findViewById<Toolbar>(com.valvatec.R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        // Ignores which menu item was clicked, and the lambda always returns true. The "clear_all"
        // click is logged even when clearing is not allowed.
        setMenu(requireView().findViewById<Toolbar>(com.valvatec.R.id.toolbar), R.menu.browser_toolbar) { _ ->
            Analytics.click("clear_all", pageName())

            if (historiesClearable) {
                WarnDialog().setTitle(getString(R.string.action_clear))
                    .setContent(getString(R.string.clear_all_history))
                    .setNegativeButton(getString(R.string.action_cancel))
                    .setPositiveButton(getString(R.string.action_clear))
                    .setNegativeClick {
                        Analytics.clickWithLabel("cancel", "browser_history_clear", "cancel")
                    }
                    .setPositiveClick {
                        // Deletion happens only on the positive button; cancel just logs.
                        vm().deleteAllHistory()

                        Analytics.clickWithLabel("clear_all", "browser_history_clear", "clear_all")

                    }.show(childFragmentManager, "dialog")

                // Reported each time the dialog is shown, not when the user confirms.
                Analytics.report("imp", "browser_history_clear")
            }
            true
        }
    }

    override fun onBackPressed() {
        Analytics.click("back", pageName())

        popSelf()
    }

    private fun popSelf() {
        // commit() schedules the removal rather than running it at once, and the pop event below
        // is posted straight after scheduling.
        parentFragmentManager.beginTransaction().remove(this).commit()
        // The payload is a fresh Any() with no data in it.
        EventBus.from("event_pop_browser_search_or_history").invoke(Any())
    }

    override fun getNavigateId(): Int {
        return R.id.browserHistoryFragment
    }

    @SuppressLint("SimpleDateFormat")
    private fun timestampToDateString(timestamp: Long): String {
        // Creates a new formatter on each call, using the device's default locale and time zone.
        val format = SimpleDateFormat("yyyy.MM.dd")
        return format.format(timestamp)
    }

    companion object {
        const val TAG = "BrowserHistoryFragment"
    }
}
