package lib.app.ext

import android.graphics.Bitmap
import android.view.View

/** One turn of the view, as a refresh button shows a reload. */
fun View.startSpin() {
    rotation = 0f
    animate().rotation(360f).setDuration(600).start()
}

/** A bitmap's size, for logs. */
fun Bitmap.size() = "${width}x$height"

fun describeBitmap(bitmap: Bitmap) = bitmap.size()
