/*
 * Holds ShareData objects keyed by id() while this ViewModel lives. delete and onCleared recycle
 * what they remove, but poll hands the entry to the caller unrecycled. share overwrites an entry
 * with the same id without recycling the old one.
 */
package com.valvatec.page.base

import androidx.lifecycle.ViewModel
import app.lib.share.data.ShareData

class ShareVM : ViewModel() {
    @JvmField
    val dataMap = HashMap<String, ShareData>()

    fun share(data: ShareData) {
        dataMap[data.id()] = data
    }

    fun delete(data: ShareData) {
        delete(data.id())
    }

    @Suppress("UNCHECKED_CAST")
    fun <Data : ShareData?> get(id: String): Data? {
        return dataMap[id] as? Data?
    }

    @Suppress("UNCHECKED_CAST")
    fun <Data : ShareData?> poll(id: String): Data? {
        return dataMap.remove(id) as? Data?
    }

    fun obtain(id: String): ShareData? {
        return dataMap[id]
    }

    fun delete(id: String) {
        dataMap.remove(id)?.recycle()
    }

    fun has(id: String): Boolean {
        return dataMap.containsKey(id)
    }

    override fun onCleared() {
        super.onCleared()
        // Removal goes through the iterator, so entries can be dropped inside the loop without a
        // ConcurrentModificationException.
        val iterator = dataMap.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            entry.value.recycle()
            iterator.remove()
        }
    }
}
