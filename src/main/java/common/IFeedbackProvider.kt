package common

import com.valvatec.feature.feedback.FeedbackApplication
import com.valvatec.feature.feedback.R
import com.valvatec.feature.feedback.network.UploadParams

/** Tells the feedback page where its server is; none means feedback stays off. */
interface IFeedbackProvider {
    fun getUploadParams(): UploadParams?

    companion object {
        /** The app's own provider, which ServiceLocator gives when no other is registered: the server in its resources. */
        @JvmField
        val INSTANCE: IFeedbackProvider = object : IFeedbackProvider {
            override fun getUploadParams() = FeedbackApplication.instance?.getString(R.string.feedback_server_url)
                ?.takeIf { it.isNotEmpty() }?.let { UploadParams(it) }
        }
    }
}
