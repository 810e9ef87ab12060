/*
 * Holds one server's measured link quality (error rate, drop rate, jitter, ping) together with its
 * connection values, remark and status code, as a Parcelable. QosCreator reads the twelve values
 * in the same order writeToParcel writes them. Defaults start error rate, drop rate and jitter at
 * 1, ping at 2000 ms, status at 0 and ids at -1.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class ProxyQos(
    var host: String? = null,
    var password: String? = null,
    var port: Int = 0,
    var method: String? = null,
    var cityId: Int = -1,
    var vpsId: Int = -1,
    var remark: String? = null,
    var errorRate: Float = 1f,
    var dropRate: Float = 1f,
    var jitter: Float = 1f,
    var ping: Float = 2000f, // in ms
    var status: Int = 0
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = QosCreator()
    }

    /**
     * Prints only host, port, both rates, ping and status, leaving out password, method, ids,
     * remark and jitter. For example, a default object with host h and port 443 prints h:443
     * error_rate: 1.0, drop_rate: 1.0, ping: 2000.0ms, status: 0.
     */
    override fun toString() = "$host:$port error_rate: $errorRate, drop_rate: $dropRate, ping: ${ping}ms, status: $status"

    /**
     * This order is the contract for QosCreator. The four floats are written and read with
     * writeFloat/readFloat, so they round-trip unchanged.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(host)
        parcel.writeString(password)
        parcel.writeInt(port)
        parcel.writeString(method)
        parcel.writeInt(cityId)
        parcel.writeInt(vpsId)
        parcel.writeString(remark)
        parcel.writeFloat(errorRate)
        parcel.writeFloat(dropRate)
        parcel.writeFloat(jitter)
        parcel.writeFloat(ping)
        parcel.writeInt(status)
    }

    override fun describeContents(): Int = 0

    class QosCreator : Parcelable.Creator<ProxyQos> {
        /**
         * Reads strings, ints and floats by position. Swapping any two reads of the same type
         * would silently assign values to the wrong fields.
         */
        override fun createFromParcel(parcel: Parcel): ProxyQos =
            ProxyQos(
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readInt()
            )

        override fun newArray(size: Int): Array<ProxyQos?> = arrayOfNulls(size)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProxyQos) return false

        if (host != other.host) return false
        if (password != other.password) return false
        if (port != other.port) return false
        if (method != other.method) return false
        if (cityId != other.cityId) return false
        if (vpsId != other.vpsId) return false
        if (remark != other.remark) return false
        // The floats are compared with equals, which follows java.lang.Float rules: NaN matches
        // NaN and 0.0f differs from -0.0f. This stays consistent with the Float.hashCode calls in
        // hashCode.
        if (!errorRate.equals(other.errorRate)) return false
        if (!dropRate.equals(other.dropRate)) return false
        if (!jitter.equals(other.jitter)) return false
        if (!ping.equals(other.ping)) return false
        if (status != other.status) return false

        return true
    }

    /**
     * Folds all twelve fields with the 31 multiplier. Null strings add 0, and floats add their
     * Float.hashCode, the same values equals compares.
     */
    override fun hashCode(): Int {
        var result = host?.hashCode() ?: 0
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + port
        result = 31 * result + (method?.hashCode() ?: 0)
        result = 31 * result + cityId
        result = 31 * result + vpsId
        result = 31 * result + (remark?.hashCode() ?: 0)
        result = 31 * result + errorRate.hashCode()
        result = 31 * result + dropRate.hashCode()
        result = 31 * result + jitter.hashCode()
        result = 31 * result + ping.hashCode()
        result = 31 * result + status
        return result
    }


}
