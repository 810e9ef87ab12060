/*
 * Room entity and DAO for vault folders, each tied to an account by accountId.
 */
package com.valvatec.pojo

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query

/** A vault folder of an account; downloads go into one. */
@Entity(tableName = "folder")
data class PrivacyFolder(
    val name: String,
    val accountId: Long,
    val type: Int,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)

@Dao
interface FolderDao {
    @Insert
    fun insert(folder: PrivacyFolder): Long

    /**
     * Returns null when no folder has that id.
     */
    @Query("SELECT * FROM folder WHERE id = :id")
    fun get(id: Long): PrivacyFolder?

    @Query("SELECT * FROM folder WHERE accountId = :accountId ORDER BY id")
    fun list(accountId: Long): List<PrivacyFolder>
}
