/*
 * Gson-mapped server catalogue split into three lists by JSON key; any list can be null when its
 * key is missing.
 */
package com.miderex.sdk.exposed.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ServersList(
        @SerializedName("s") var normalServers: List<Server>?,
        @SerializedName("p") var premiumServers: List<Server>?,
        @SerializedName("v") var vipServers: List<Server>?,
)
