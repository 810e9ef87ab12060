/*
 * Provides one shared Room database for log rows and lets observers see whether its file already
 * exists on disk. getInstance builds the database lazily with double-checked locking, using the
 * application context. It then checks the database file path and posts true to a LiveData when the
 * file is found. Callers reach the stored rows through logDao, which Room implements.
 */
package com.miderex.sdk.db

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import com.miderex.sdk.db.entity.LogEntity
import core.DatabaseConverters
import core.LogDao

@Database(entities = [LogEntity::class], version = 1, exportSchema = false)
@TypeConverters(DatabaseConverters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun logDao(): LogDao

    private val mIsDatabaseCreated = MutableLiveData<Boolean>()

    private fun setDatabaseCreated() {
        // postValue can be called from any thread, but it hands the value to the main thread
        // later, so observers do not see true immediately.
        mIsDatabaseCreated.postValue(true)
    }

    private fun updateDatabaseCreated(context: Context) {
        // When the file is missing, nothing is posted, so databaseCreated has no value yet.
        if (context.getDatabasePath(DATABASE_NAME).exists()) {
            setDatabaseCreated()
        }
    }

    val databaseCreated: LiveData<Boolean>
        get() = mIsDatabaseCreated

    companion object {

        @Volatile
        private var sInstance: AppDatabase? = null

        private const val DATABASE_NAME = "com.barbour.sdk.vpn"

        fun getInstance(context: Context): AppDatabase {
            if (sInstance == null) {
                synchronized(AppDatabase::class.java) {
                    // The second check under the lock stops two threads that both saw null from
                    // building two instances.
                    if (sInstance == null) {
                        // The application context keeps the singleton from holding on to a
                        // shorter-lived context such as an Activity.
                        sInstance = buildDatabase(context.applicationContext)
                        sInstance!!.updateDatabaseCreated(context.applicationContext)
                    }
                }
            }
            // By this point sInstance was set either in this call or in an earlier one, so the !!
            // does not throw.
            return sInstance!!
        }

        private fun buildDatabase(appContext: Context): AppDatabase {
            return Room.databaseBuilder(
                appContext,
                AppDatabase::class.java,
                DATABASE_NAME
            ).addCallback(object : RoomDatabase.Callback() {

                override fun onCreate(db: SupportSQLiteDatabase) {
                    super.onCreate(db)
                }
            }).build()
        }
    }
}
