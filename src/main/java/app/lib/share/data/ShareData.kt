package app.lib.share.data

/** Data one screen hands to another through ShareVM, under an id; recycle() lets it go. */
open class ShareData(private val id: String, var value: Any?) {
    fun id() = id

    open fun recycle() {
        value = null
    }
}
