/*
 * Defines the Room table of start-page shortcuts, keyed per user, and its DAO for adding, listing
 * in id order, counting by url and deleting.
 */
package vault.common.data.db.browser

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query

/** A shortcut on the start page of one user. */
@Entity(tableName = "shortcut")
class WebsiteShortcutEntity(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val imgUrl: String?,
    val title: String?,
    val targetUrl: String?,
    val type: Int,
    val userId: Long,
)

@Dao
interface ShortcutDao {
    @Insert
    fun insert(entity: WebsiteShortcutEntity): Long

    @Query("SELECT * FROM shortcut WHERE userId = :userId ORDER BY id")
    fun list(userId: Long): List<WebsiteShortcutEntity>

    /**
     * A count above 0 tells the caller the user already has a shortcut to this url. A null url
     * matches no row.
     */
    @Query("SELECT COUNT(*) FROM shortcut WHERE userId = :userId AND targetUrl = :url")
    fun count(userId: Long, url: String?): Int

    /**
     * Both id and userId must match, so one user's call removes none of another user's shortcuts.
     */
    @Query("DELETE FROM shortcut WHERE id = :id AND userId = :userId")
    fun delete(id: Int, userId: Long): Int
}
