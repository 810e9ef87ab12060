package com.valvatec.feature.feedback.model

/** One picture of the feedback: its file, whether its upload worked, and the address it got. */
class UploadModel(val path: String, var isSuccess: Boolean, var netPath: String?)
