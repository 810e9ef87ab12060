package com.valvatec.feature.feedback.network

import core.CommonEnv
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Stand-in for the feedback server, which can't be reached here. It keeps what it is sent in the
 * app's files, under feedback_server/: each upload as a copy (pictures under images/, other files
 * under files/), answered with the address it is kept at; each feedback as one JSON line in
 * feedback.jsonl. Feedback that names a picture it doesn't hold is refused.
 */
object FeedbackServer {
    private val root get() = File(CommonEnv.getContext().filesDir, "feedback_server")

    fun upload(params: UploadParams, file: File, name: String, isImage: Boolean): String {
        val folder = if (isImage) "images" else "files"
        val kept = File(File(root, folder).apply { mkdirs() }, "${System.nanoTime()}_$name")
        file.copyTo(kept)
        return "${params.url}/$folder/${kept.name}"
    }

    fun commit(params: UploadParams, content: String, contact: String, images: List<String>) {
        for (image in images) {
            val path = image.removePrefix(params.url + "/")
            if (path == image || !File(root, path).isFile) throw IOException("unknown picture $image")
        }
        val line = JSONObject().put("content", content).put("contact", contact).put("images", JSONArray(images))
        File(root.apply { mkdirs() }, "feedback.jsonl").appendText("$line\n")
    }
}
