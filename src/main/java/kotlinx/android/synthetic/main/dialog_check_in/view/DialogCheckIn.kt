/*
 * Extension properties give any View that holds dialog_check_in typed access to its seven day
 * cells, its close and check buttons, its label and its loading image.
 */
package kotlinx.android.synthetic.main.dialog_check_in.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.valvatec.R
import com.valvatec.common.widget.CheckInItemView

// The views of layout dialog_check_in, as Kotlin Android Extensions generated them for a View
// that holds the layout.

val View.day_1 get() = findViewById<CheckInItemView>(R.id.day_1)
/**
 * Each getter searches the view hierarchy on every read and keeps no cached reference.
 */
val View.day_2 get() = findViewById<CheckInItemView>(R.id.day_2)
val View.day_3 get() = findViewById<CheckInItemView>(R.id.day_3)
val View.day_4 get() = findViewById<CheckInItemView>(R.id.day_4)
val View.day_5 get() = findViewById<CheckInItemView>(R.id.day_5)
val View.day_6 get() = findViewById<CheckInItemView>(R.id.day_6)
val View.day_7 get() = findViewById<CheckInItemView>(R.id.day_7)
/**
 * The type argument must match the view's class in the layout, or a read throws
 * ClassCastException.
 */
val View.btn_close get() = findViewById<ImageView>(R.id.btn_close)
val View.btn_check get() = findViewById<FrameLayout>(R.id.btn_check)
val View.tv_check get() = findViewById<TextView>(R.id.tv_check)
val View.check_in_loading get() = findViewById<ImageView>(R.id.check_in_loading)
