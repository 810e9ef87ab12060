/*
 * Fetches the file described by a DownloadInfo through the system DownloadManager into the app's
 * external files directory, and reports the local path or an error text to the one
 * Downloader.Listener. It first checks whether an earlier download already finished for the same
 * url at the same path, and if so reuses that file without fetching again. When autoInstall is
 * true, every successful path goes to ApkInstaller before onSuccess is called. A broadcast
 * receiver registered per call waits for its own download id and then unregisters itself.
 */
package com.valvatec.feature.update.download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.MimeTypeMap
import com.valvatec.feature.update.R
import java.io.File
import update.ApkInstaller
import update.DownloadInfo
import update.Downloader

class DefaultDownloaderImpl(val autoInstall: Boolean) : Downloader {
    /**
     * Holds one listener, and a later setListener replaces it; while it is null every result is
     * dropped, because each callback is called with ?.
     */
    private var listener: Downloader.Listener? = null


    /**
     * Maps the url's extension to a MIME type, for example ".../app.apk" gives "apk" and then the
     * APK package type; it returns null when there is no extension or the extension is unknown.
     */
    private fun getMimeType(url: String?): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(extension)
        }
        return type
    }


    override fun setListener(listener: Downloader.Listener) {
        this.listener = listener
    }

    override fun download(context: Context, info: DownloadInfo) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The same fileName always gives the same path, which is the path isDownloaded compares
        // against.
        val downloadedFile = File(context.getExternalFilesDir(null), info.fileName)
        if (downloadedFile.exists() && isDownloaded(downloadManager, info.url, downloadedFile)) {
            if (autoInstall) {
                ApkInstaller.install(context, downloadedFile.absolutePath)
            }
            listener?.onSuccess(context, downloadedFile.path)
            return
        }
        // A leftover that no finished download of this url wrote is fetched again, into its place
        downloadedFile.delete()

        val request = DownloadManager.Request(Uri.parse(info.url))
        request.setTitle(context.getString(R.string.app_name))
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setMimeType(getMimeType(info.url))
        request.setDestinationUri(Uri.fromFile(downloadedFile))
        // The returned id is captured by the receiver below so that it reacts only to this
        // download.
        val downloadId = downloadManager.enqueue(request)
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Waits for the enqueued download to finish, then installs and/or reports the result
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val downloadManager =
                    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                    // A broadcast for any other download has a different id and is ignored, so the
                    // receiver stays registered until its own id arrives.
                    val completed = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                    if (completed == downloadId) {
                        // The receiver unregisters before it reads the result, so one completion
                        // is handled only once.
                        context.unregisterReceiver(this)
                        val query = DownloadManager.Query().setFilterById(completed)
                        val result = downloadManager.query(query)
                        // If the manager has no row for the id, for example because the download
                        // was removed, neither callback fires.
                        if (result.moveToFirst()) {
                            val status =
                                result.getInt(result.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                val uristring = result.getString(
                                    result.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                                )
                                val fileUri = Uri.parse(uristring)
                                val filePath = fileUri.path
                                if (filePath == null) {
                                    listener?.onFailure(context,
                                        "download success but file path is empty " + uristring)
                                } else {
                                    if (autoInstall) {
                                        ApkInstaller.install(context, filePath)
                                    }
                                    listener?.onSuccess(context, filePath)
                                }

                            } else {
                                // The reason column is passed on as a raw integer, in the same
                                // failure text whatever kind of failure it was.
                                val reason =
                                    result.getInt(result.getColumnIndex(DownloadManager.COLUMN_REASON))
                                listener?.onFailure(context,
                                    "download http error code " + reason)
                            }
                        }
                        result.close()
                    }
                }
            }
        }, filter)
    }

    /** Whether DownloadManager finished fetching [url] into [file], so the file is whole and of that url. */
    private fun isDownloaded(downloadManager: DownloadManager, url: String?, file: File): Boolean {
        // An unfiltered query lists every download the manager knows, and the loop stops at the
        // first successful row whose remote URI and local path both match; an empty cursor gives
        // false.
        val result = downloadManager.query(DownloadManager.Query())
        var found = false
        while (!found && result.moveToNext()) {
            found = result.getInt(result.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL &&
                    result.getString(result.getColumnIndex(DownloadManager.COLUMN_URI)) == url &&
                    Uri.parse(result.getString(result.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).path == file.path
        }
        result.close()
        return found
    }


}
