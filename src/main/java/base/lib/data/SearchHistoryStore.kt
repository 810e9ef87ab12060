package base.lib.data

import android.content.Context
import com.valvatec.pojo.browser.SearchHistory
import vault.common.data.db.browser.BrowserDatabase

/** What was searched for or typed in the browser, newest first. */
object SearchHistoryStore {
    private val dao get() = BrowserDatabase.get().searches()

    // One row per search and type: a repeated one is brought up to date (its searchTime).
    fun add(history: SearchHistory) {
        history.id = dao.find(history.content, history.type)?.id ?: 0
        if (history.id == 0L) history.id = dao.insert(history) else dao.update(history)
    }

    fun loadAll(context: Context) = BrowserDatabase.get(context).searches().all()

    fun update(history: SearchHistory) = dao.update(history)

    fun delete(history: SearchHistory) = dao.delete(history)

    fun deleteAll() = dao.deleteAll()
}
