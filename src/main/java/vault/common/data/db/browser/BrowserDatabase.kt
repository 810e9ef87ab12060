/*
 * Declares the Room database behind the browser's four tables and hands out one shared instance
 * for each application context, through get().
 */
package vault.common.data.db.browser

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.valvatec.pojo.FolderDao
import com.valvatec.pojo.PrivacyFolder
import com.valvatec.pojo.browser.SearchHistory
import com.valvatec.pojo.browser.SearchHistoryDao
import core.CommonEnv

/** The browser's data: bookmarks and history, shortcuts, search history, and the folders downloads go to. */
@Database(
    entities = [BookmarkEntity::class, WebsiteShortcutEntity::class, SearchHistory::class, PrivacyFolder::class],
    version = 1, exportSchema = false,
)
abstract class BrowserDatabase : RoomDatabase() {
    abstract fun bookmarks(): BookmarkDao
    abstract fun shortcuts(): ShortcutDao
    abstract fun searches(): SearchHistoryDao
    abstract fun folders(): FolderDao

    companion object {
        private var db: BrowserDatabase? = null
        private var owner: Context? = null

        /** The database of the running application. */
        @Synchronized
        fun get(context: Context = CommonEnv.getContext()): BrowserDatabase {
            val app = context.applicationContext
            // A different application context from the last call, such as a new one in a test,
            // builds a fresh database. The same context reuses the old one, and @Synchronized
            // keeps two threads from building it at once.
            if (owner !== app) {
                db = Room.databaseBuilder(app, BrowserDatabase::class.java, "browser.db").build()
                owner = app
            }
            // db is set together with owner, so it is never null here.
            return db!!
        }
    }
}
