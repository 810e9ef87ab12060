package common

import android.database.Cursor

/** One row of the tester provider's app_info table: an app allowed to run, and its level. */
data class AppInfo(val packageName: String, val level: Int) {
    companion object {
        fun fromCursor(cursor: Cursor): AppInfo = AppInfo(
            cursor.getString(cursor.getColumnIndexOrThrow("packageName")),
            cursor.getInt(cursor.getColumnIndexOrThrow("level"))
        )
    }
}
