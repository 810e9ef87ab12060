package common

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import core.CommonEnv

/** Short toasts, from a text or a string resource; without a context the application's is used. */
object ToastUtil {
    fun show(context: Context?, text: String) =
        Toast.makeText(context ?: CommonEnv.getContext(), text, Toast.LENGTH_SHORT).show()

    fun show(context: Context?, @StringRes res: Int) = show(context, (context ?: CommonEnv.getContext()).getString(res))

    fun show(@StringRes res: Int) = show(null, res)
}
