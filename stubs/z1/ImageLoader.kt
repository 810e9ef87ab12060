package z1

import android.content.Context
import android.media.MediaMetadataRetriever
import android.widget.ImageView

/**
 * Stand-in for the player SDK's video-frame thumbnail loader: it reads the frame at the asked time
 * with the platform's MediaMetadataRetriever, at once, and leaves the image empty when there is none.
 */
class FrameLoadRequest(val path: String, val timeMs: Long, val index: Int, val sessionTag: String)

class ImageLoader private constructor() {
    private var request: FrameLoadRequest? = null

    fun load(request: FrameLoadRequest) = apply { this.request = request }

    fun into(view: ImageView) {
        val frame = request ?: return
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(frame.path)
            view.setImageBitmap(retriever.getFrameAtTime(frame.timeMs * 1000))
        } catch (e: RuntimeException) {
            view.setImageDrawable(null)
        } finally {
            retriever.release()
        }
    }

    companion object {
        fun with(context: Context) = ImageLoader()
    }
}
