// The views of layout_fab_home_guide by id, as the removed kotlin-android-extensions plugin gave them.
package kotlinx.android.synthetic.main.layout_fab_home_guide

import android.view.View
import android.widget.TextView
import com.valvatec.R

val View.icon: View get() = findViewById(R.id.icon)
val View.finger: View get() = findViewById(R.id.finger)
val View.tips: TextView get() = findViewById(R.id.tips)
