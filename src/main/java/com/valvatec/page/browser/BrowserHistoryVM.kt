/*
 * Loads browsing history from BookmarkRepository on the IO dispatcher. It turns the history into a
 * flat list of date headers and entries, then publishes that list and two flags through binding
 * values and events. Deletes change the repository first and then rebuild the list from the
 * in-memory historyList. Calling deleteHistory before initData has filled historyList leaves the
 * shown list empty.
 */
package com.valvatec.page.browser

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.valvatec.common.ui.BaseVM
import com.valvatec.pojo.browser.Bookmark
import core.app.data.BookmarkRepository
import core.CommonEnv
import lib.base.ui.history.HistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat

class BrowserHistoryVM(context:Context):BaseVM(context){

    companion object{
        //binding
        const val DATA = "_history_data"
        const val NO_HISTORY = "_history_no_history"//no history to show
        const val CLEARABLE = "_history_clearable" //there is history to delete
    }

    /**
     * This is the last loaded history, and the display list is rebuilt from it after a load or
     * delete rather than queried again.
     */
    var historyList: List<Bookmark> = listOf()

    fun initData() {
        viewModelScope.launch {
            historyList = initHistory()
            val data = toHistoryItems(historyList)
            setBindingValue(DATA, data)
            fireEvent(NO_HISTORY,data.isEmpty())
            fireEvent(CLEARABLE,historyList.isNotEmpty())
        }
    }

    suspend fun initHistory(): List<Bookmark> {
        return withContext(Dispatchers.IO) {
            BookmarkRepository.getHistory(CommonEnv.getContext(), 1)
        }
    }

    // item type 0 is a date header, type 1 a history entry
    private fun toHistoryItems(historyList: List<Bookmark>): ArrayList<HistoryItem> {
        val result = arrayListOf<HistoryItem>()
        // A header is added whenever an entry's day string differs from the previous entry's, so
        // only adjacent entries share a header. For example, days A, A, B give header A, entry,
        // entry, header B, entry.
        historyList.forEachIndexed { index, history ->
            if (result.isEmpty()) {
                result.add(HistoryItem(0, timestampToDateString(history.createdTime), null))
                result.add(HistoryItem(1, null, history))
            } else {
                val preTime = historyList[index - 1].createdTime
                val preTimeString = timestampToDateString(preTime)
                val lastTimeString = timestampToDateString(history.createdTime)
                if (preTimeString != lastTimeString) {
                    result.add(HistoryItem(0, lastTimeString, null))
                }
                result.add(HistoryItem(1, null, history))
            }
        }
        return result
    }

    private fun timestampToDateString(time: Long): String {
        // Formats in the default time zone, so each header's day boundary follows the device's
        // zone.
        return SimpleDateFormat("yyyy.MM.dd").format(time)
    }

    fun deleteHistory(history:Bookmark){
        // If the IO delete throws, the coroutine ends before historyList or the bindings change.
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                BookmarkRepository.delete(history)
            }
            // minus drops only the first element equal to history.
            historyList = historyList.minus(history)
            val data = toHistoryItems(historyList)
            setBindingValue(DATA, data)
            fireEvent(NO_HISTORY,data.isEmpty())
            fireEvent(CLEARABLE,historyList.isNotEmpty())
        }
    }

    fun deleteAllHistory(){
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                BookmarkRepository.clearAll()
                historyList = listOf()
                setBindingValue(DATA, toHistoryItems(historyList))
                fireEvent(NO_HISTORY,true)
            }
            // This sends false, since historyList was emptied inside the IO block above.
            fireEvent(CLEARABLE, historyList.isNotEmpty())
        }
    }
}
