package com.valvatec.feature.feedback.network

import app.common.support.logging.core.output.Logger
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/** Where the feedback server is (from IFeedbackProvider): the address its uploads are kept under. */
class UploadParams(val url: String)

/**
 * The feedback page's link to the feedback server: uploads pictures one at a time off the main
 * thread, and sends the feedback with the addresses the uploads got. Until [init] has told it where
 * the server is, uploads fail and feedback is dropped.
 */
object FeedbackNetworkManager {
    private const val TAG = "FeedbackNetworkManager"
    private val worker = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }

    @Volatile
    internal var params: UploadParams? = null

    fun init(params: UploadParams) {
        this.params = params
    }

    /** Uploads [filePath] (under [name], else its own name); [callback] hears the address it got. */
    fun uploadFile(isImage: Boolean, name: String?, filePath: String, callback: IFeedbackUploadImg) {
        val server = params
        worker.execute {
            val address = try {
                server?.let { FeedbackServer.upload(it, File(filePath), name ?: File(filePath).name, isImage) }
            } catch (e: IOException) {
                Logger.e(TAG, "upload of $filePath failed: $e")
                null
            }
            callback.onUpload(address != null, address)
        }
    }

    fun commitFeedback(content: String, contact: String, images: MutableList<String>) {
        val server = params ?: return Logger.e(TAG, "no feedback server: feedback dropped")
        val sent = images.toList()
        worker.execute {
            try {
                FeedbackServer.commit(server, content, contact, sent)
            } catch (e: IOException) {
                Logger.e(TAG, "feedback not sent: $e")
            }
        }
    }
}
