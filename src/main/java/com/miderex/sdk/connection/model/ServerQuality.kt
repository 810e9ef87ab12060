/*
 * Pairs a server's latency with its load, flags a load of 60 or more as overloaded, and compares
 * and hashes on both values.
 */
package com.miderex.sdk.connection.model

import androidx.annotation.Keep

@Keep
data class ServerQuality(

    /**
     * 服务器延迟
     */
    var latency: Int,

    /**
     *  服务器负载
     */
    var load: Int
) {
    /**
     * Returns true when load is 60 or more.
     */
    fun isOverLoaded(): Boolean {
        return load >= 60
    }

    override fun toString(): String {
        return "(latency=$latency, load=$load)"
    }

    /**
     * Two instances are equal only when both latency and load match, the same two fields that
     * hashCode mixes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServerQuality) return false
        if (latency != other.latency) return false
        if (load != other.load) return false
        return true
    }

    override fun hashCode(): Int {
        var result = latency
        result = 31 * result + load
        return result
    }

}
