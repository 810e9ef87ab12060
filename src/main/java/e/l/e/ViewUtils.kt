package e.l.e

import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import com.valvatec.common.hide
import com.valvatec.common.onSingleClick
import com.valvatec.common.show
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** View helpers for screens that call them as statics. */
object ViewUtils {
    fun formatDate(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))

    fun setOnClick(view: View, action: () -> Unit) = view.onSingleClick { action() }
    fun show(view: View) = view.show()
    fun hide(view: View) = view.hide()

    /** The bitmap as a PNG data string, for the web page. */
    fun toBase64(bitmap: Bitmap): String = ByteArrayOutputStream().also {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
}
