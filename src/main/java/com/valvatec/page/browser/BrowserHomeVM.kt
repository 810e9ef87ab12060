/*
 * Reads and deletes bookmarks on the IO dispatcher and publishes the list under the DATA key that
 * the fragment's grid binder observes.
 */
package com.valvatec.page.browser

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.valvatec.common.ui.BaseVM
import com.valvatec.pojo.browser.Bookmark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import core.Analytics
import core.CommonEnv
import core.app.data.BookmarkRepository

class BrowserHomeVM(application: Context) :
    BaseVM(application) {
    companion object {
        const val DATA = "_data"
        const val EVENT_CLICK = "_event_click"
    }



    /**
     * The delete event is logged before the repository call, so it is sent whether or not the
     * delete succeeds, and a missing URL is logged as the text null.
     */
    fun delBookmark(bookmark: Bookmark) {
        viewModelScope.launch{
            val result = withContext(Dispatchers.IO) {
                Analytics.track("del",bookmark.url?:"null", "browser_home")
                BookmarkRepository.delete(bookmark)
            }
            if(result){
                initData()
            }
        }
    }


    fun initData() {
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { BookmarkRepository.loadBookmarks(CommonEnv.getContext()) }
            // Runs back on the launching context once the IO load returns, replacing the whole
            // bound list.
            setBindingValue(DATA, list)
        }
    }

}
