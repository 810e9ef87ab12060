/*
 * Room entity and DAO for the browser's search history. all lists the entries newest first by
 * searchTime.
 */
package com.valvatec.pojo.browser

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update

/** One search or visited address typed into the browser: type 1 is a search, 0 a website. */
@Entity(tableName = "search_history")
data class SearchHistory(
    var content: String?,
    var type: Long,
    var searchTime: Long,
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
)

@Dao
interface SearchHistoryDao {
    @Insert
    fun insert(history: SearchHistory): Long

    /**
     * Update and delete match rows by the id primary key and return the number of rows changed.
     */
    @Update
    fun update(history: SearchHistory): Int

    @Delete
    fun delete(history: SearchHistory): Int

    @Query("DELETE FROM search_history")
    fun deleteAll(): Int

    /**
     * In SQL, content = NULL is never true, so a null content finds nothing. LIMIT 1 returns one
     * row even when several share the same content and type.
     */
    @Query("SELECT * FROM search_history WHERE content = :content AND type = :type LIMIT 1")
    fun find(content: String?, type: Long): SearchHistory?

    @Query("SELECT * FROM search_history ORDER BY searchTime DESC")
    fun all(): List<SearchHistory>
}
