/*
 * Holds a browser bookmark in a mutable form that can be passed between Android components as a
 * Parcelable and converted to and from the database's BookmarkEntity. The icon is a Bitmap here
 * but PNG bytes in the entity, so fromEntity decodes it and toEntity re-encodes it.
 */
package com.valvatec.pojo.browser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import vault.common.data.db.browser.BookmarkEntity
import java.io.ByteArrayOutputStream

class Bookmark() : Parcelable {

    var id: Long = 0

    var folderId: Long = 0

    var url: String? = null

    var createdTime: Long = 0

    /**
     * Decoded favicon, or null when the entity had no bytes or BitmapFactory could not decode
     * them.
     */
    var icon: Bitmap? = null

    var title: String? = null

    var group: String? = null

    var sortOrder: Long = 0

    /**
     * Travels through parcels only: toEntity drops it and fromEntity resets it to 0.
     */
    var syncState: Int = 0

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    constructor(source: Parcel) : this() {
        id = source.readLong()
        folderId = source.readLong()
        url = source.readString()
        createdTime = source.readLong()
        icon = source.readParcelable<Bitmap>(Bitmap::class.java.classLoader)
        title = source.readString()
        group = source.readString()
        sortOrder = source.readLong()
        syncState = source.readInt()
    }

    companion object BookmarkFactory {

        fun fromEntity(bookmarkEntity: BookmarkEntity): Bookmark {
            val bookmark = Bookmark()
            bookmark.id = bookmarkEntity.bid
            bookmark.folderId = bookmarkEntity.bookmarkFolderId
            bookmark.sortOrder = bookmarkEntity.sortOrder
            bookmark.createdTime = bookmarkEntity.created
            val byteArr = bookmarkEntity.icon
            // Leaves icon null when the entity has no bytes.
            byteArr?.let { bookmark.icon = BitmapFactory.decodeByteArray(it, 0, it.size) }
            bookmark.title = bookmarkEntity.title
            bookmark.group = bookmarkEntity.group
            bookmark.url = bookmarkEntity.url
            bookmark.syncState = 0
            return bookmark
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Bookmark> = object : Parcelable.Creator<Bookmark> {
            override fun createFromParcel(source: Parcel): Bookmark = Bookmark(source)
            override fun newArray(size: Int): Array<Bookmark?> = arrayOfNulls(size)
        }
    }

    /**
     * url must be set before this call, because the !! below throws NullPointerException on null.
     */
    fun toEntity(): BookmarkEntity {
        var iconBytes: ByteArray? = null
        icon?.let {
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            it.compress(Bitmap.CompressFormat.PNG, 100, out)
            iconBytes = out.toByteArray()
        }
        return BookmarkEntity(
            bid = id,
            bookmarkFolderId = folderId,
            url = url!!,
            created = createdTime,
            icon = iconBytes,
            title = title,
            group = group,
            sortOrder = sortOrder
        )
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeLong(folderId)
        writeString(url)
        writeLong(createdTime)
        writeParcelable(icon, flags)
        writeString(title)
        writeString(group)
        writeLong(sortOrder)
        writeInt(syncState)
    }

    override fun describeContents(): Int {
        return 0
    }
}
