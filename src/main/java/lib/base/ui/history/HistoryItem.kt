package lib.base.ui.history

import com.valvatec.pojo.browser.Bookmark

/** A row of the history list: type 0 is a day's header with its [date], type 1 an entry. */
class HistoryItem(val type: Int, val date: String?, val history: Bookmark?)
