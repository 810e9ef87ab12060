package com.valvatec.feature.feedback.network

/** Hears how one upload ended, on the upload's own thread. */
interface IFeedbackUploadImg {
    fun onUpload(success: Boolean, path: String?)
}
