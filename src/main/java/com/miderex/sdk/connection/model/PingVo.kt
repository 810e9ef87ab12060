/*
 * Carries one ping reply's status, group and waiting value, with helpers that read status 1 as
 * available, group 1 as premium, and turn the waiting value into a rating.
 */
package com.miderex.sdk.connection.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlin.math.pow

@Keep
data class PingVo(

    @SerializedName("status")
    var status: Int,

    @SerializedName("group")
    var group: Int,

    /**
    * 等待队列
     */
    @SerializedName("waiting")
    var rating: Int = 0,

    ) {

    /**
     * Divides by 3.981, raises the result to the power 1.4286, then truncates. Waiting 40 gives
     * 10.05, then about 27, and 0 gives 0.
     */
    fun getRealRating() = (rating / 3.981f).pow(1.4286f).toInt()

    fun isAvailable() = status == 1

    fun isPremium() = group == 1

    override fun toString(): String {
        return "PingVo(status=$status, group=$group)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PingVo) return false
        if (status != other.status) return false
        if (group != other.group) return false
        if (rating != other.rating) return false
        return true
    }

    override fun hashCode(): Int {
        var result = status
        result = 31 * result + group
        result = 31 * result + rating
        return result
    }
}
