package common

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity

/** Seek bar tracks and checkable text colours drawn from colours, without drawable resources. */
object ProgressDrawables {
    /** A track of three layers, each a colour with a corner radius: the background, the secondary progress and the progress. */
    fun createProgressDrawable(
        backgroundColor: Int, backgroundRadius: Int,
        secondaryColor: Int, secondaryRadius: Int,
        progressColor: Int, progressRadius: Int
    ): Drawable = LayerDrawable(
        arrayOf(
            shape(backgroundColor, backgroundRadius),
            ClipDrawable(shape(secondaryColor, secondaryRadius), Gravity.START, ClipDrawable.HORIZONTAL),
            ClipDrawable(shape(progressColor, progressRadius), Gravity.START, ClipDrawable.HORIZONTAL)
        )
    ).apply {
        setId(0, android.R.id.background)
        setId(1, android.R.id.secondaryProgress)
        setId(2, android.R.id.progress)
    }

    fun createTextColor(context: Context, checkedColor: Int, normalColor: Int) = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(checkedColor, normalColor)
    )

    private fun shape(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
    }
}
