package base.kit.file

import android.webkit.MimeTypeMap
import java.net.URLConnection

object MimeTypes {
    /** The MIME type of a file from its name. */
    fun getMimeType(path: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.', "").lowercase())
            ?: URLConnection.guessContentTypeFromName(path)
}
