/*
 * Keeps the browser's search history for a screen. Each action launches in viewModelScope and
 * first runs SearchHistoryStore on the IO dispatcher. It then republishes searchList under DATA,
 * and usually also whether the list is non-empty under CLEARABLE. Deletes and updates edit the
 * in-memory list loaded by initData rather than reloading from the store.
 */
package com.valvatec.page.browser

import android.content.Context
import androidx.lifecycle.viewModelScope
import base.lib.data.SearchHistoryStore
import core.CommonEnv
import com.valvatec.common.ui.BaseVM
import com.valvatec.pojo.browser.SearchHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrowserSearchVM(context: Context) : BaseVM(context) {
    companion object {
        const val DATA = "_search_data"
        const val CLEARABLE = "_search_clearable"
    }

    var searchList: List<SearchHistory> = emptyList()
    fun delSearch(history:SearchHistory){
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                SearchHistoryStore.delete(history)
            }
            // Minus returns a new list without the first element equal to history.
            searchList-=history
            setBindingValue(DATA,searchList)
            // CLEARABLE turns false once the last entry is removed.
            fireEvent(CLEARABLE,!searchList.isNullOrEmpty())
        }
    }
    fun deleteAll(){
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                SearchHistoryStore.deleteAll()
                searchList= listOf()
                setBindingValue(DATA,searchList)
            }
            fireEvent(CLEARABLE,!searchList.isNullOrEmpty())
        }
    }
    fun initData(){
        viewModelScope.launch {
            searchList=initSearchHistory()
            setBindingValue(DATA,searchList)
            fireEvent(CLEARABLE,!searchList.isNullOrEmpty())
        }

    }

    suspend fun initSearchHistory(): List<SearchHistory> {
        return withContext(Dispatchers.IO) {
            SearchHistoryStore.loadAll(CommonEnv.getContext())
        }
    }

    fun updateSearch(
        history: SearchHistory
    ){
        // The timestamp is set on the caller's thread before the coroutine starts, so the object
        // changes at once.
        history.searchTime = System.currentTimeMillis()
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                SearchHistoryStore.update(
                    history
                )
            }
            // newest searches first
            searchList = searchList.sortedWith(
                compareByDescending { it.searchTime }
            )
            // CLEARABLE is not fired because reordering never changes the list's size.
            setBindingValue(DATA,searchList)

        }
    }
}
