/*
 * Defines the Room table of bookmarks and history entries and the DAO that reads and writes it.
 * Rows are told apart by sortOrder and bookmarkFolderId. Callers insert or replace rows, list one
 * kind for one session newest first, set icons on history rows by title, and delete by id or by
 * kind.
 */
package vault.common.data.db.browser

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update

/** A bookmark (sortOrder 0) or a history entry (sortOrder 1); bookmarkFolderId is the session's id. */
@Entity(tableName = "bookmark")
class BookmarkEntity(
    @PrimaryKey(autoGenerate = true) val bid: Long,
    val bookmarkFolderId: Long,
    val url: String,
    val created: Long,
    val icon: ByteArray?,
    val title: String?,
    @ColumnInfo(name = "group_name") val group: String?,
    val sortOrder: Long,
)

@Dao
interface BookmarkDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: BookmarkEntity): Long

    @Update
    fun update(entity: BookmarkEntity): Int

    @Query("DELETE FROM bookmark WHERE bid = :id")
    fun delete(id: Long): Int

    @Query("SELECT * FROM bookmark WHERE sortOrder = :sortOrder AND bookmarkFolderId = :folderId ORDER BY created DESC")
    fun list(sortOrder: Long, folderId: Long): List<BookmarkEntity>

    /**
     * Every history row of the session with this title gets the icon. A null title matches no row,
     * because = NULL is never true in SQL.
     */
    @Query("UPDATE bookmark SET icon = :icon WHERE title = :title AND sortOrder = 1 AND bookmarkFolderId = :folderId")
    fun updateHistoryIcon(title: String?, icon: ByteArray?, folderId: Long): Int

    @Query("DELETE FROM bookmark WHERE sortOrder = :sortOrder AND bookmarkFolderId = :folderId")
    fun clear(sortOrder: Long, folderId: Long): Int
}
