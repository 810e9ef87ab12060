/*
 * Describes a website shortcut tile that Gson fills from JSON keys such as "img" and "deleteable",
 * passes between components as a Parcelable and maps to and from WebsiteShortcutEntity for
 * storage. The deletable flag is stored in the entity's type column, and the entity is tagged with
 * the user signed in at conversion time.
 */
package com.valvatec.pojo.browser

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import base.common.session.SessionHolder
import vault.common.data.db.browser.WebsiteShortcutEntity

data class WebsiteShortcut(
    @SerializedName("img") val imageUrl: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("id") var shortcutId: Int = 0,
    @SerializedName("targetUrl") val targetUrl: String?,
    @SerializedName("deleteable") var deletable: Int = 0
) : Parcelable {

    /**
     * Reads in writeToParcel order; a null string read back becomes an empty string, so a null
     * title or URL does not survive a parcel round trip.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readInt(),
        parcel.readString()?:"",
        parcel.readInt()
    )

    /**
     * Takes the user id from SessionHolder when called, so the same shortcut converted under
     * another session gets another owner.
     */
    fun toEntity() = WebsiteShortcutEntity(
        id = shortcutId,
        imgUrl = imageUrl,
        title = title,
        targetUrl = targetUrl,
        type = deletable,
        userId = SessionHolder.instance().currentUserId()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imageUrl)
        parcel.writeString(title)
        parcel.writeInt(shortcutId)
        parcel.writeString(targetUrl)
        parcel.writeInt(deletable)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        fun fromEntity(entity: WebsiteShortcutEntity) = WebsiteShortcut(
            shortcutId = entity.id,
            title = entity.title,
            targetUrl = entity.targetUrl,
            deletable = entity.type,
            imageUrl = entity.imgUrl
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<WebsiteShortcut> {
            override fun createFromParcel(parcel: Parcel): WebsiteShortcut {
                return WebsiteShortcut(parcel)
            }

            override fun newArray(size: Int): Array<WebsiteShortcut?> {
                return arrayOfNulls(size)
            }
        }
    }
}
