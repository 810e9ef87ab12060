package shared.platform.feature.support.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object ImageCompressor {
    private const val MAX_SIDE = 1920
    private const val QUALITY = 80

    /**
     * Writes the picture at [src] to [dest] as a JPEG, halved until its longer side is at most
     * MAX_SIDE. Gives [dest], or "" when the picture can't be read or written.
     */
    fun compress(src: String, dest: String): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(src, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return ""
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = decode(src, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return ""
        return try {
            FileOutputStream(dest).use { if (bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it)) dest else "" }
        } catch (e: IOException) {
            ""
        } finally {
            bitmap.recycle()
        }
    }

    private fun decode(src: String, options: BitmapFactory.Options) = try {
        FileInputStream(src).use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: IOException) {
        null
    }
}
