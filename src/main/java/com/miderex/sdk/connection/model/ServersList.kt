/*
 * Models a server-list reply: an error number plus a list of servers, each decoded from short JSON
 * keys and passable through a Parcel. Servers are identified by id alone, so comparing two
 * ServersList instances compares their servers only by id. The unavailable flag is set after
 * decoding and is not written to the parcel. A server read back from a Parcel therefore starts
 * with unavailable false.
 */
package com.miderex.sdk.connection.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ServersList(

    @SerializedName("e")
    var errno: Int,

    /**
     * 服务器列表
     */
    @SerializedName("sl")
    var data: List<Server>?,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServersList) return false
        if (errno != other.errno) return false
        if (data != other.data) return false
        return true
    }

    override fun hashCode(): Int {
        var result = errno
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ServersList(errno=$errno, data=$data)"
    }

    @Keep
    data class Server(
        /**
         * 服务器id
         */
        @SerializedName("id")
        var serverId: Int,

        /**
         * 服务器配置
         */
        @SerializedName("conf")
        var config: String?,

        /**
         * 服务器链接
         */
        @SerializedName("204")
        var link: String?,

        /**
         * 服务器等级
         */
        @SerializedName("ss")
        var rating: String?,

        ) : Parcelable {

        /**
         * Reads id, then config, link and rating, in the order writeToParcel writes them, so both
         * sides must change together.
         */
        constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString()
        )

        /**
         * As a body property outside the constructor, this flag is left out of copy and the
         * component functions as well as the parcel.
         */
        var unavailable: Boolean = false

        /**
         * Two servers with the same id are equal even when config, link or rating differ, and
         * hashCode returns the id to match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Server
            if (serverId != other.serverId) return false
            return true
        }

        override fun hashCode(): Int {
            return serverId
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(serverId)
            dest.writeString(config)
            dest.writeString(link)
            dest.writeString(rating)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Server> {
                override fun createFromParcel(source: Parcel): Server =
                    Server(source)

                override fun newArray(size: Int): Array<Server?> = arrayOfNulls(size)
            }
        }

        override fun toString(): String {
            return "Server(serverId=$serverId, config=$config, link=$link, rating=$rating, " +
                    "unavailable=$unavailable)"
        }
    }
}
