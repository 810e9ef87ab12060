package update

import android.content.Context

/** Fetches an update's file and tells its listener where the file is, or why it isn't. */
interface Downloader {
    fun setListener(listener: Listener)
    fun download(context: Context, info: DownloadInfo)

    interface Listener {
        fun onSuccess(context: Context, path: String)
        fun onFailure(context: Context, msg: String)
    }
}
