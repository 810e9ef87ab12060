/*
 * Carries city and vps ids, auto, proxyAll, a session id and a connect count, each nullable, as a
 * Parcelable. TrafficLogCreator reads the six values back in the order writeToParcel writes them.
 * equals and hashCode cover all six.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class RealTimeTrafficLog(
    var cityId: Int?,
    var vpsId: Int?,
    var auto: Int?,
    var proxyAll: Int?,
    var sessionId: String?,
    var connectCount: Int?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = TrafficLogCreator()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue stores a type tag before each value, so a null Int survives the round trip
        // instead of turning into 0.
        parcel.writeValue(cityId)
        parcel.writeValue(vpsId)
        parcel.writeValue(auto)
        parcel.writeValue(proxyAll)
        // The string uses writeString, so its read must be readString in the same slot.
        parcel.writeString(sessionId)
        parcel.writeValue(connectCount)
    }

    override fun describeContents(): Int = 0

    class TrafficLogCreator : Parcelable.Creator<RealTimeTrafficLog> {
        /**
         * readValue returns the boxed Integer or null. The as? Int cast turns any other type into
         * null instead of throwing.
         */
        override fun createFromParcel(parcel: Parcel): RealTimeTrafficLog =
            RealTimeTrafficLog(
                parcel.readValue(Int::class.java.classLoader) as? Int,
                parcel.readValue(Int::class.java.classLoader) as? Int,
                parcel.readValue(Int::class.java.classLoader) as? Int,
                parcel.readValue(Int::class.java.classLoader) as? Int,
                parcel.readString(),
                parcel.readValue(Int::class.java.classLoader) as? Int
            )

        override fun newArray(size: Int): Array<RealTimeTrafficLog?> = arrayOfNulls(size)

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RealTimeTrafficLog) return false

        if (cityId != other.cityId) return false
        if (vpsId != other.vpsId) return false
        if (auto != other.auto) return false
        if (proxyAll != other.proxyAll) return false
        if (sessionId != other.sessionId) return false
        if (connectCount != other.connectCount) return false

        return true
    }

    /**
     * Each Int adds its own value and null adds 0, so a null field and a 0 field hash the same
     * even though equals tells them apart. Example: cityId 3, vpsId 5 and the rest null give 3,
     * then 98, 3038, 94178, 2919518 and finally 90505058.
     */
    override fun hashCode(): Int {
        var result = cityId ?: 0
        result = 31 * result + (vpsId ?: 0)
        result = 31 * result + (auto ?: 0)
        result = 31 * result + (proxyAll ?: 0)
        result = 31 * result + (sessionId?.hashCode() ?: 0)
        result = 31 * result + (connectCount ?: 0)
        return result
    }

    override fun toString(): String {
        return "RealTimeTrafficLog(cityId=$cityId, vpsId=$vpsId, auto=$auto, proxyAll=$proxyAll, sessionId=$sessionId, connectCount=$connectCount)"
    }


}
