/*
 * Holds a server-list response that Gson fills from short JSON keys, lets Android components pass
 * it as a Parcelable, and converts it into the exposed ServersList. The Parcel constructor must
 * read fields in the same order that writeToParcel writes them. Companion helpers grade the list
 * by how old its timestamp is and check whether any normal or premium city is present.
 */
package com.miderex.sdk.connection.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.miderex.sdk.exposed.model.Server
import com.miderex.sdk.exposed.model.ServersList
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone
import kotlin.jvm.JvmField

@Keep
data class AllServers2(
    @SerializedName("e")
    var code: Int,

    @SerializedName("cp")
    var port: Int,

    @SerializedName(value = "s", alternate = ["ds"])
    var normalServers: List<CityWithOneServerVo>?,

    @SerializedName(value = "p", alternate = ["dp"])
    var premiumServers: List<CityWithOneServerVo>?,

    @SerializedName("a")
    var adsServers: List<CityWithOneServerVo>?,

    @SerializedName("v")
    var vipServers: List<CityWithOneServerVo>?,

    @SerializedName("mm")
    var mcc: HashMap<String, List<Int>>?,

    @SerializedName("ts")
    var time: Long = 0
) : Parcelable {

    /**
     * Reads values in exactly the order writeToParcel writes them, so changing or reordering a
     * field means changing both. The mcc map comes back through Java serialization with an
     * unchecked cast.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.createTypedArrayList<CityWithOneServerVo>(CityWithOneServerVo.CREATOR),
        source.createTypedArrayList<CityWithOneServerVo>(CityWithOneServerVo.CREATOR),
        source.createTypedArrayList<CityWithOneServerVo>(CityWithOneServerVo.CREATOR),
        source.createTypedArrayList<CityWithOneServerVo>(CityWithOneServerVo.CREATOR),
        source.readSerializable() as HashMap<String, List<Int>>?,
        source.readLong()
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        parcel.writeInt(code)
        parcel.writeInt(port)
        parcel.writeTypedList(normalServers)
        parcel.writeTypedList(premiumServers)
        parcel.writeTypedList(adsServers)
        parcel.writeTypedList(vipServers)
        parcel.writeSerializable(mcc)
        parcel.writeLong(time)
    }

    /**
     * A response code of 0 counts as success, and any other value counts as failure.
     */
    fun isSuccess(): Boolean {
        return code == 0
    }

    fun toServersList(): ServersList {
        // Each city yields one Server built from its first server entry only. If a city's
        // serversList is null or empty, it still appears, with serverId -1 and a null config and
        // rating. A null normalServers gives a null list.
        val s: ArrayList<Server>? = normalServers?.mapTo(ArrayList()) { city ->
            val server = city.serversList?.firstOrNull()
            Server(
                city.cityId,
                city.cityName,
                city.nation,
                city.abbreviation,
                city.isPremium,
                server?.serverId ?: -1,
                server?.config,
                server?.rating,
                Server.GROUP_NORMAL
            )
        }

        val p: ArrayList<Server>? = premiumServers?.mapTo(ArrayList()) { city ->
            val server = city.serversList?.firstOrNull()
            Server(
                city.cityId,
                city.cityName,
                city.nation,
                city.abbreviation,
                city.isPremium,
                server?.serverId ?: -1,
                server?.config,
                server?.rating,
                Server.GROUP_PREMIUM
            )
        }

        val v: ArrayList<Server>? = vipServers?.mapTo(ArrayList()) { city ->
            val server = city.serversList?.firstOrNull()
            Server(
                city.cityId,
                city.cityName,
                city.nation,
                city.abbreviation,
                city.isPremium,
                server?.serverId ?: -1,
                server?.config,
                server?.rating,
                Server.GROUP_VIP
            )
        }
        // adsServers is not mapped, so ads cities never reach the ServersList, and null source
        // lists are passed on as null.
        return ServersList(s, p, v)
    }

    companion object {
        const val LIST_OUT_DATED = 1
        const val LIST_INNER_THREE_DAY = 2
        const val LIST_INNER_ONE_DAY = 3
        const val LIST_INNER_30_MIN = 4
        const val LIST_NO_TIMESTAMP = 0

        // Classifies the list by the age of its timestamp, measured in UTC.
        fun getListState(servers: AllServers2?): Int {
            // A time of 0 is the constructor default, so it is read as a missing timestamp rather
            // than as the epoch.
            if (servers == null || servers.time == 0L) {
                return LIST_NO_TIMESTAMP
            }
            // Epoch milliseconds do not depend on the time zone, so the UTC calendar gives the
            // same value as System time.
            val currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .time.time
            when {
                // Each check uses strict greater-than, from oldest to newest. For example, a list
                // that is 2 days old differs by 172,800,000 ms, which exceeds 86,400,000 but not
                // 259,200,000, so the result is LIST_INNER_THREE_DAY. A list that is exactly 30
                // minutes old, or has a future timestamp, falls through to LIST_INNER_30_MIN.
                currentTime - servers.time > 24 * 3600 * 1000 * 3 -> {
                    return LIST_OUT_DATED
                }
                currentTime - servers.time > 24 * 3600 * 1000 -> {
                    return LIST_INNER_THREE_DAY
                }
                currentTime - servers.time > 30 * 60 * 1000 -> {
                    return LIST_INNER_ONE_DAY
                }
                else -> return LIST_INNER_30_MIN
            }
        }

        /**
         * Only normal and premium cities count; a list holding just VIP or ads cities is reported
         * as having none.
         */
        fun hasAvailableServers(servers: AllServers2?): Boolean {
            return when {
                servers == null -> false
                servers.normalServers?.isNotEmpty() == true -> true
                servers.premiumServers?.isNotEmpty() == true -> true
                else -> false
            }
        }

        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<AllServers2> {
            override fun createFromParcel(source: Parcel): AllServers2 = AllServers2(source)
            override fun newArray(size: Int): Array<AllServers2?> = arrayOfNulls(size)
        }
    }
}
