package shared

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lib.mvvm.vm.AndroidViewModel

/** Bindings that show a view model's value in a view. */
object ViewBindings {
    /** An image from its address (or a resource or bitmap). */
    fun imageBinding(view: ImageView) = AndroidViewModel.Binding { Glide.with(view).load(it).into(view) }

    fun textBinding(view: TextView) = AndroidViewModel.Binding { view.text = it as? CharSequence ?: it?.toString() }
}
