/*
 * Room DAO whose insert writes one LogEntity row per call.
 */
package core

import androidx.room.Dao
import androidx.room.Insert
import com.miderex.sdk.db.entity.LogEntity

@Dao
interface LogDao {
    @Insert
    fun insert(log: LogEntity)
}
