package core.app.data

import android.content.Context
import android.graphics.Bitmap
import base.common.session.SessionHolder
import com.valvatec.pojo.browser.Bookmark
import vault.common.data.db.browser.BrowserDatabase
import java.io.ByteArrayOutputStream

/** Bookmarks (sortOrder 0) and history (sortOrder 1) of the current session, in one table. */
object BookmarkRepository {
    private const val BOOKMARK = 0
    private const val HISTORY = 1L

    private val dao get() = BrowserDatabase.get().bookmarks()
    private val session get() = SessionHolder.current().sessionId()

    /** Bookmarks that ship with the app and can't be changed: none in this build. */
    fun getPresetUrls(): Collection<String?> = emptyList()

    fun loadAll(context: Context) = getHistory(context, BOOKMARK)
    fun getRows(context: Context) = loadAll(context)
    fun loadBookmarks(context: Context) = loadAll(context)

    /** The rows of one sortOrder, newest first. */
    fun getHistory(context: Context, sortOrder: Int): List<Bookmark> =
        BrowserDatabase.get(context).bookmarks().list(sortOrder.toLong(), session).map(Bookmark::fromEntity)

    /** Stores a new row, or replaces the row with the bookmark's id. */
    fun save(bookmark: Bookmark) = dao.insert(bookmark.toEntity()) > 0

    fun update(bookmark: Bookmark) = dao.update(bookmark.toEntity()) > 0

    fun delete(bookmark: Bookmark) = dao.delete(bookmark.id) > 0

    /** Gives the history entries with this title their page icon. */
    fun updateIcon(title: String?, icon: Bitmap?) {
        val bytes = icon?.let { ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }.toByteArray() }
        dao.updateHistoryIcon(title, bytes, session)
    }

    /** Clears the history; bookmarks stay. */
    fun clearAll() = dao.clear(HISTORY, session)
}
