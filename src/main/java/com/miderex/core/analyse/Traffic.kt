/*
 * Holds transmit and receive rates, totals and peak rates as mutable longs, and carries them
 * between processes as a Parcelable. writeToParcel and CREATOR must agree on field order, because
 * the parcel stores six untagged longs in sequence.
 */
package com.miderex.core.analyse

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

data class Traffic(
        /**
         * 实时发送速率
         */
        var txRate: Long = 0L,
        /**
         * 实时下载速率
         */
        var rxRate: Long = 0L,

        var txTotal: Long = 0L,
        var rxTotal: Long = 0L,
        var txRateMax: Long = 0L,
        var rxRateMax: Long = 0L
) : Parcelable {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires,
         * and the reads follow the constructor's parameter order.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Traffic> = object : Parcelable.Creator<Traffic> {
            override fun createFromParcel(source: Parcel): Traffic {
                return Traffic(
                        source.readLong(),
                        source.readLong(),
                        source.readLong(),
                        source.readLong(),
                        source.readLong(),
                        source.readLong()
                )
            }

            override fun newArray(size: Int): Array<Traffic?> = arrayOfNulls(size)
        }
    }

    /**
     * No special contents such as file descriptors are reported.
     */
    override fun describeContents() = 0

    /**
     * The write order here must match createFromParcel: txRate, rxRate, txTotal, rxTotal,
     * txRateMax, rxRateMax.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(txRate)
        dest.writeLong(rxRate)
        dest.writeLong(txTotal)
        dest.writeLong(rxTotal)
        dest.writeLong(txRateMax)
        dest.writeLong(rxRateMax)
    }
}
