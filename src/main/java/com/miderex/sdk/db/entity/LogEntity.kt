package com.miderex.sdk.db.entity

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import z1.ConfigManager
import core.DefaultConfig
import core.DatabaseConverters
import java.util.Calendar
import java.util.TimeZone

@Keep
@Entity(tableName = "Log")
@TypeConverters(DatabaseConverters::class)
data class LogEntity (
    @ColumnInfo(name = "t_qq_1") var type: String,
    @ColumnInfo(name = "t_qq_2") var block: String
) {
    /**
     * An id of 0 lets Room assign the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    @ColumnInfo(name = "t_qq_3")
    var time: Long

    @Ignore
    val url: String?

    init {
        // The result is epoch milliseconds, and the GMT zone does not change that value.
        time = Calendar.getInstance(TimeZone.getTimeZone("GMT")).time.time

        // Configured log host without trailing slashes, or the default host when none is set
        fun baseUrl(): String {
            var base: String? = null
            var host: String? = ConfigManager.getLogConfig()?.host
            if (host != null && host.isEmpty()) {
                host = null
            }
            if (host != null && host.isNotEmpty()) {
                var trimmed: String = host
                // For example, a host of "logs//" becomes "logs", so sdkInitCount gives
                // "logs/act".
                while (trimmed.endsWith("/")) {
                    trimmed = trimmed.substring(0, trimmed.length - 1)
                }
                base = trimmed
            }
            return base ?: DefaultConfig.defaultHost()
        }

        var url: String? = null
        // Any type not listed here leaves url null.
        when (type) {
            "sdkInitCount" -> url = "${baseUrl()}/act"
            "connectStart" -> url = "${baseUrl()}/cstart"
            "apiCall" -> url = "${baseUrl()}/api"
            "connOverview" -> url = "${baseUrl()}/conn"
            "realtimeTraffic" -> url = "${baseUrl()}/con2"
            "disconnect" -> url = "${baseUrl()}/disc"
        }

        // The url is fixed at construction, so later changes to type do not update it.
        this.url = url
    }
}
