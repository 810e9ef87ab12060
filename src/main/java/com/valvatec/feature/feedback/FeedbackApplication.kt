/*
 * Records itself as the static instance on startup, then initializes the feedback network manager
 * when the feedback provider returns upload parameters.
 */
package com.valvatec.feature.feedback

import com.pelvobex.security.CheckApp
import com.valvatec.feature.feedback.network.FeedbackNetworkManager
import java.io.File
import common.IFeedbackProvider
import app.lib.core.common.service.ServiceLocator

open class FeedbackApplication : CheckApp() {

    /**
     * Each read creates the cache log directory if it is missing.
     */
    val logDir: File
        get() = File(cacheDir, "log").apply { if (!exists()) mkdirs() }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // 初始化网络管理器
        val uploadParams = ServiceLocator.get(IFeedbackProvider::class.java).getUploadParams()
        // Null parameters skip network initialization.
        uploadParams?.let { params ->
            // 初始化网络管理器
            FeedbackNetworkManager.init(params)
        }
    }

    companion object {
        var instance: FeedbackApplication? = null
    }
}
