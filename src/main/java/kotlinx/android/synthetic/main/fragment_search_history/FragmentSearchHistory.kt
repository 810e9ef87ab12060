// The views of fragment_search_history by id, as the removed kotlin-android-extensions plugin gave them.
package kotlinx.android.synthetic.main.fragment_search_history

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valvatec.R

/**
 * Each getter calls requireView(), so it throws IllegalStateException when the fragment has no
 * view; it also searches by id on every call.
 */
val Fragment.edit_search: EditText get() = requireView().findViewById(R.id.edit_search)
val Fragment.image_clear_edit_search_content: View get() = requireView().findViewById(R.id.image_clear_edit_search_content)
val Fragment.text_cancel: View get() = requireView().findViewById(R.id.text_cancel)
val Fragment.text_clear: TextView get() = requireView().findViewById(R.id.text_clear)
/**
 * Typed as RecyclerView, so callers can set its adapter and layout manager directly.
 */
val Fragment.rv_search_history: RecyclerView get() = requireView().findViewById(R.id.rv_search_history)
