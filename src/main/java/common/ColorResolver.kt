package common

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** A colour resource's value in the context's theme. */
object ColorResolver {
    fun getColor(context: Context, @ColorRes res: Int) = ContextCompat.getColor(context, res)
}
