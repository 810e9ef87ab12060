// The views of fragment_browser by id, as the removed kotlin-android-extensions plugin gave them.
package kotlinx.android.synthetic.main.fragment_browser.view

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import com.valvatec.R

/**
 * Each getter searches this view's hierarchy by id on every read. The declared type is what
 * callers get, so it must match the view class in fragment_browser or the read fails with a cast
 * error.
 */
val View.rootLayout: View get() = findViewById(R.id.rootLayout)
/**
 * Typed as FrameLayout, so callers can use ViewGroup methods such as addView or removeView on it.
 */
val View.layout_webview: FrameLayout get() = findViewById(R.id.layout_webview)
val View.layout_appbar: AppBarLayout get() = findViewById(R.id.layout_appbar)
val View.layout_bottom_bar: View get() = findViewById(R.id.layout_bottom_bar)
val View.layout_fullscreen: FrameLayout get() = findViewById(R.id.layout_fullscreen)
val View.layout_for_search_history: FrameLayout get() = findViewById(R.id.layout_for_search_history)
/**
 * Typed as EditText, so callers can read and set its text directly.
 */
val View.edit_website: EditText get() = findViewById(R.id.edit_website)
val View.image_back: View get() = findViewById(R.id.image_back)
val View.image_forward: View get() = findViewById(R.id.image_forward)
val View.image_home: View get() = findViewById(R.id.image_home)
/**
 * Typed as ImageView, so callers can change its drawable directly; the same holds for
 * image_close_fragment.
 */
val View.image_bookmark: ImageView get() = findViewById(R.id.image_bookmark)
val View.image_refresh: View get() = findViewById(R.id.image_refresh)
val View.image_more: View get() = findViewById(R.id.image_more)
val View.image_close_fragment: ImageView get() = findViewById(R.id.image_close_fragment)
val View.text_tab_switcher: TextView get() = findViewById(R.id.text_tab_switcher)
val View.image_switcher_bg: View get() = findViewById(R.id.image_switcher_bg)
/**
 * Typed as ProgressBar, so callers can set progress directly, for example a WebView progress value
 * from 0 to 100.
 */
val View.progressbar: ProgressBar get() = findViewById(R.id.progressbar)
