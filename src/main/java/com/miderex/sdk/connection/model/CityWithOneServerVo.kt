/*
 * Holds one city entry decoded by Gson from compact keys, with the servers listed for it, and
 * passes it between Android components as a Parcelable. Only the constructor fields travel through
 * the parcel. The ping, rate, rating, recommendation and status fields live in the class body and
 * are set after construction. Setting testPing records the time, and needPing compares that time
 * with a ten-minute interval. Identity rests on city id, nation, group and the first server's id.
 */
package com.miderex.sdk.connection.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The JSON must use the serialized-name keys; the server list may also arrive under the alternate
 * key "sl".
 */
@Keep
data class CityWithOneServerVo(

    /**
     * city的id
     */
    @SerializedName(value = "cid")
    var cityId: Int,

    @SerializedName(value =  "vps", alternate = ["sl"])
    var serversList: MutableList<ServersList.Server>?,

    /**
     * city名称
     */
    @SerializedName("cty")
    var cityName: String?,

    /**
     * 国家
     */
    @SerializedName("crty")
    var nation: String?,

    /**
     * 缩写
     */
    @SerializedName("abrv")
    var abbreviation: String?,

    /**
     * 测速链接
     */
    @SerializedName("sp")
    var speedTestFilePath: MutableList<String>?,

    @Deprecated("use groupId instead")
    @SerializedName("isp")
    var isPremium: Boolean = false,

    /**
     * 用户组
     */
    @SerializedName("groupId")
    var groupId: Int,

) : Parcelable {

    /*
    * 测试延迟
    * */
    @Expose(
        deserialize = true,
        serialize = true
    )
    /**
     * Assigning -1 stores the value without refreshing lastTestPingTime, so needPing keeps
     * reporting the entry as due.
     */
    var testPing: Int = 0
        set(value) {
            field = value
            if (field != -1) {
                lastTestPingTime = System.currentTimeMillis()
            }
        }

    /**
     * This is epoch milliseconds of the last ping other than -1. It stays zero until then, which
     * makes needPing true for a new entry.
     */
    @Expose(deserialize = true, serialize = true)
    private var lastTestPingTime: Long = 0

    @Expose(
        deserialize = true,
        serialize = true
    )
    var dropRate: Float = 0f

    @Expose(
        deserialize = true,
        serialize = true
    )
    var errorRate: Float = 0f

    @Expose(
        deserialize = true,
        serialize = true
    )
    var tcpFailRate: Float = 0f

    @Expose(
        deserialize = true,
        serialize = true
    )
    var tempRating: Int = 0

    /**
     * Both directions are set to false, so a Gson that honours Expose skips this field when
     * reading and writing.
     */
    @Expose(deserialize = false, serialize = false)
    var isRecommended = false

    /**
     * The value starts at 2 until set from outside and is not carried through the parcel.
     */
    @Expose(deserialize = true, serialize = true)
    var status: Int = 2

    fun getDisplayCityName(): String {
        // With name "Tokyo" and first server id 5 this gives "Tokyo-5". An empty or null list
        // gives "Tokyo-null", and a null name gives "unknown".
        return cityName?.plus("-")?.plus(serversList?.firstOrNull()?.serverId) ?: "unknown"
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, servers, three strings, test paths,
     * premium as 1 or 0, then group. Changing one side alone shifts every later value.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.createTypedArrayList(
            ServersList.Server.CREATOR
        ),
        source.readString(),
        source.readString(),
        source.readString(),
        ArrayList<String>().apply {
            source.readList(this, String::class.java.classLoader)
        },
        1 == source.readInt(),
        source.readInt(),
    )

    /**
     * Name, abbreviation, test paths and all measured body fields are ignored, so two refreshed
     * copies of the same city and first server compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CityWithOneServerVo
        if (cityId != other.cityId) return false
        if (nation != other.nation) return false
        if (serversList?.firstOrNull()?.serverId != other.serversList?.firstOrNull()?.serverId) return false
        if (groupId != other.groupId) return false
        return true
    }

    /**
     * It mixes only fields that equals also checks, so equal entries hash equally. Entries that
     * differ only in their first server share a hash.
     */
    override fun hashCode(): Int {
        var result = cityId
        result = 31 * result + (nation?.hashCode() ?: 0)
        result = 31 * result + groupId
        return result
    }

    fun needPing(): Boolean {
        // If the last ping was at 1,000,000 ms, this turns true once the clock passes 1,600,000
        // ms.
        return System.currentTimeMillis() - lastTestPingTime > TEST_PING_INTERVAL
    }

    override fun toString(): String {
        return "CityAndServersVo(cityId=$cityId, serversList=$serversList, cityName=$cityName," +
                " nation=$nation, abbreviation=$abbreviation, speedTestFilePath=$speedTestFilePath," +
                " groupId=$groupId)"
    }

    companion object {

        /**
         * This is 600,000 milliseconds, compared against the time since the last recorded ping.
         */
        const val TEST_PING_INTERVAL = 10 * 60 * 1000 // 10min

        @JvmField
        val CREATOR = object : Parcelable.Creator<CityWithOneServerVo> {
            override fun createFromParcel(source: Parcel): CityWithOneServerVo =
                CityWithOneServerVo(source)

            override fun newArray(size: Int): Array<CityWithOneServerVo?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(cityId)
        dest.writeTypedList(serversList)
        dest.writeString(cityName)
        dest.writeString(nation)
        dest.writeString(abbreviation)
        dest.writeList(speedTestFilePath)
        dest.writeInt((if (isPremium) 1 else 0))
        dest.writeInt(groupId)
    }

    override fun describeContents() = 0

}
