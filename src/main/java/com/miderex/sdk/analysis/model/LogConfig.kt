/*
 * Holds a logging host and per-event sampling values, read from JSON by Gson through the short
 * serialized keys and passed between Android components as a Parcelable. SampleConfig writes its
 * six ints in a fixed order and its Parcel constructor reads them back in that same order;
 * LogConfig writes the host and then nests the sampling object.
 */
package com.miderex.sdk.analysis.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class LogConfig(
        @SerializedName("host")
        var host: String? = null,
        @SerializedName("sampling")
        var sampling: SampleConfig? = null
) : Parcelable {

  @Keep
  data class SampleConfig(
          @SerializedName("conn")
          var connection: Int = MAX,
          @SerializedName("disc")
          var disconnect: Int = 0,
          @SerializedName("act")
          var sdkInit: Int = 0,
          @SerializedName("cstart")
          var connectStart: Int = 0,
          @SerializedName("api")
          var api: Int = 0,
          @SerializedName("con2")
          var traffic: Int = 0
  ): Parcelable {
    /**
     * The order must match the Parcel constructor below, or values land in the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
      with(parcel) {
        writeInt(connection)
        writeInt(disconnect)
        writeInt(sdkInit)
        writeInt(connectStart)
        writeInt(api)
        writeInt(traffic)
      }
    }

    override fun describeContents() = 0

    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()
    )

    companion object CREATOR : Parcelable.Creator<SampleConfig> {
      override fun createFromParcel(parcel: Parcel) = SampleConfig(parcel)
      override fun newArray(size: Int) = arrayOfNulls<SampleConfig>(size)
    }
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    with(parcel) {
      writeString(host)
      // A null sampling is written as null, so it reads back as null.
      writeParcelable(sampling, flags)
    }
  }

  override fun describeContents() = 0

  constructor(parcel: Parcel) : this(
          parcel.readString(),
          parcel.readParcelable<SampleConfig>(SampleConfig::class.java.classLoader)
  )

  companion object {
    public const val MAX = 10000

    // @JvmField makes CREATOR a static Java field, which Android's Parcelable lookup needs.
    @JvmField
    val CREATOR: Parcelable.Creator<LogConfig> = object : Parcelable.Creator<LogConfig> {
      override fun createFromParcel(parcel: Parcel) = LogConfig(parcel)
      override fun newArray(size: Int) = arrayOfNulls<LogConfig>(size)
    }
  }
}
