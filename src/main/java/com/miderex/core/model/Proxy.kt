/*
 * Holds one server entry, filled from JSON by Gson and passed between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must handle the 22 constructor values in
 * one identical order, because a Parcel stores no field names. A new field therefore needs a slot
 * at the same position in the constructor, in both parcel methods, and in equals and hashCode. Two
 * entries are equal only when all 22 fields match.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

/**
 * Only host, password, port, method, idle and limited have explicit JSON keys (server, password,
 * server_port, method, idle, limited). Gson matches every other property by its Kotlin name. Every
 * parameter has a default, so the class gets a no-argument constructor and absent keys keep these
 * defaults: ids -1, mtu 1500, empty param strings.
 */
class Proxy(
    @SerializedName("server") var host: String? = null,
    @SerializedName("password") var password: String? = null,
    @SerializedName("server_port") var port: Int = 0,
    @SerializedName("method") var method: String? = null,
    @SerializedName("idle") var idle: Boolean = false,
    var cityId: Int = -1,
    var vpsId: Int = -1,
    @SerializedName("limited") var limited: Boolean = false,
    var abbreviation: String? = null,
    var cityFlag: Pair<String, Int>? = null,
    var old: Boolean = false,
    var obfs: Boolean = false,
    var isPremium: Boolean = false,
    var ipv6: Boolean = false,
    var obfsParam: String? = "",
    var testOnly: Boolean = false,
    var adsOnly: Boolean = false,
    var v2ray: Boolean = false,
    var v2rayParam: String? = "",
    var mtu: Int = 1500,
    var groupId: Int = -1,
    var pretendHeader: Boolean = false
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Proxy> = object : Parcelable.Creator<Proxy> {
            // Rebuilds a Proxy by reading values by position, and each read must match the type
            // and slot of its write. One mismatch shifts every later field. Booleans are read as 1
            // == int, so any stored value other than 1 becomes false.
            override fun createFromParcel(source: Parcel): Proxy =
                Proxy(
                    source.readString(),
                    source.readString(),
                    source.readInt(),
                    source.readString(),
                    1 == source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    1 == source.readInt(),
                    source.readString(),
                    source.readSerializable() as Pair<String, Int>?,
                    1 == source.readInt(),
                    1 == source.readInt(),
                    1 == source.readInt(),
                    1 == source.readInt(),
                    source.readString(),
                    1 == source.readInt(),
                    1 == source.readInt(),
                    1 == source.readInt(),
                    source.readString(),
                    source.readInt(),
                    source.readInt(),
                    1 == source.readInt()
                )

            // Returns an array of nulls of the requested size, as Parcelable.Creator requires for
            // array unparceling.
            override fun newArray(size: Int): Array<Proxy?> = arrayOfNulls(size)
        }

    }


    /**
     * Writes the fields in constructor order, which is the exact order createFromParcel reads them
     * back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(host)
        dest.writeString(password)
        dest.writeInt(port)
        dest.writeString(method)
        // Booleans are stored as ints, 1 for true and 0 for false.
        dest.writeInt((if (idle) 1 else 0))
        dest.writeInt(cityId)
        dest.writeInt(vpsId)
        dest.writeInt((if (limited) 1 else 0))
        dest.writeString(abbreviation)
        // Kotlin's Pair is Serializable, so cityFlag goes through Java serialization, and a null
        // cityFlag reads back as null.
        dest.writeSerializable(cityFlag)
        dest.writeInt((if (old) 1 else 0))
        dest.writeInt((if (obfs) 1 else 0))
        dest.writeInt((if (isPremium) 1 else 0))
        dest.writeInt((if (ipv6) 1 else 0))
        dest.writeString(obfsParam)
        dest.writeInt((if (testOnly) 1 else 0))
        dest.writeInt((if (adsOnly) 1 else 0))
        dest.writeInt(if (v2ray) 1 else 0)
        dest.writeString(v2rayParam)
        dest.writeInt(mtu)
        dest.writeInt(groupId)
        dest.writeInt(if (pretendHeader) 1 else 0)
    }


    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    /**
     * Lists every field except password.
     */
    override fun toString() =
        "Proxy(host=$host, port=$port, method=$method, idle=$idle, cityId=$cityId, vpsId=$vpsId, limited=$limited, abbreviation=$abbreviation, cityFlag=$cityFlag, old=$old, obfs=$obfs, isPremium=$isPremium, ipv6=$ipv6, obfsParam=$obfsParam, testOnly=$testOnly, adsOnly=$adsOnly, v2ray=$v2ray, v2rayParam=$v2rayParam, mtu=$mtu, groupId=$groupId, pretendHeader=$pretendHeader)"

    /**
     * Compares field by field in constructor order. Nullable strings and cityFlag use ==, so two
     * nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Proxy) return false

        return host == other.host &&
                password == other.password &&
                port == other.port &&
                method == other.method &&
                idle == other.idle &&
                cityId == other.cityId &&
                vpsId == other.vpsId &&
                limited == other.limited &&
                abbreviation == other.abbreviation &&
                cityFlag == other.cityFlag &&
                old == other.old &&
                obfs == other.obfs &&
                isPremium == other.isPremium &&
                ipv6 == other.ipv6 &&
                obfsParam == other.obfsParam &&
                testOnly == other.testOnly &&
                adsOnly == other.adsOnly &&
                v2ray == other.v2ray &&
                v2rayParam == other.v2rayParam &&
                mtu == other.mtu &&
                groupId == other.groupId &&
                pretendHeader == other.pretendHeader
    }

    /**
     * Combines the same fields equals checks with the usual 31 multiplier, so equal objects get
     * equal hashes. Null and false add 0, true adds 1, and Int overflow just wraps. Every field is
     * a var, so changing one after the object is put in a hash-based collection changes its hash.
     */
    override fun hashCode(): Int {
        var result = host?.hashCode() ?: 0
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + port
        result = 31 * result + (method?.hashCode() ?: 0)
        result = 31 * result + if (idle) 1 else 0
        result = 31 * result + cityId
        result = 31 * result + vpsId
        result = 31 * result + if (limited) 1 else 0
        result = 31 * result + (abbreviation?.hashCode() ?: 0)
        result = 31 * result + (cityFlag?.hashCode() ?: 0)
        result = 31 * result + if (old) 1 else 0
        result = 31 * result + if (obfs) 1 else 0
        result = 31 * result + if (isPremium) 1 else 0
        result = 31 * result + if (ipv6) 1 else 0
        result = 31 * result + (obfsParam?.hashCode() ?: 0)
        result = 31 * result + if (testOnly) 1 else 0
        result = 31 * result + if (adsOnly) 1 else 0
        result = 31 * result + if (v2ray) 1 else 0
        result = 31 * result + (if (v2rayParam != null) v2rayParam.hashCode() else 0)
        result = 31 * result + mtu
        result = 31 * result + groupId
        result = 31 * result + if (pretendHeader) 1 else 0
        return result
    }
}
