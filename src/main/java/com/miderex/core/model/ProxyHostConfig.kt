/*
 * Carries a mode number and three optional string lists (host, remote DNS and local DNS) as a
 * Parcelable. HostConfigCreator reads the four values back in the exact order writeToParcel writes
 * them. equals and hashCode cover all four.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class ProxyHostConfig(
    var mode: Int,
    var hostList: MutableList<String>?,
    var remoteDnsList: MutableList<String>?,
    var localDnsList: MutableList<String>?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = HostConfigCreator()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mode)
        // A null list is written as a null marker, and createStringArrayList returns null for it,
        // so null stays null instead of becoming empty.
        parcel.writeStringList(hostList)
        parcel.writeStringList(remoteDnsList)
        parcel.writeStringList(localDnsList)

    }

    override fun describeContents(): Int = 0

    class HostConfigCreator : Parcelable.Creator<ProxyHostConfig> {
        /**
         * Each list comes back as a new ArrayList, whatever MutableList type was written.
         */
        override fun createFromParcel(parcel: Parcel): ProxyHostConfig =
            ProxyHostConfig(
                parcel.readInt(),
                parcel.createStringArrayList(),
                parcel.createStringArrayList(),
                parcel.createStringArrayList()
            )

        override fun newArray(size: Int): Array<ProxyHostConfig?> = arrayOfNulls(size)
    }

    override fun toString(): String {
        return "ProxyHostConfig(mode=$mode, hostList=$hostList, remoteDnsList=$remoteDnsList, localDnsList=$localDnsList)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProxyHostConfig) return false

        if (mode != other.mode) return false
        // List equality is ordered and element by element, so the same hosts in a different order
        // are not equal.
        if (hostList != other.hostList) return false
        if (remoteDnsList != other.remoteDnsList) return false
        if (localDnsList != other.localDnsList) return false

        return true
    }

    /**
     * Starts from mode and folds in each list's order-dependent hash, with null lists adding 0.
     */
    override fun hashCode(): Int {
        var result = mode
        result = 31 * result + (hostList?.hashCode() ?: 0)
        result = 31 * result + (remoteDnsList?.hashCode() ?: 0)
        result = 31 * result + (localDnsList?.hashCode() ?: 0)
        return result
    }
}
