/*
 * Shows a list that a view model pushes through onValue in a RecyclerView with one item layout.
 * The Builder collects the view, layout manager, decorations, layout resource and the bind, click
 * and long-click lambdas, with their types erased; build() passes it to the constructor, which
 * sets up the RecyclerView at once. Each onValue replaces the whole list and redraws it. Adapter
 * inflates builder.layout for every row and calls the bind lambda with a DataBinder, which sets
 * views by id.
 */
package lib.ui.recycler.binding

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lib.mvvm.vm.AndroidViewModel

/**
 * Shows a list, the value that a view model sets under the key this binder is bound to, in a
 * RecyclerView: one item layout, filled by an [ItemBinder], with click and long-click listeners.
 */
class RecyclerBinder private constructor(private val builder: Builder) : AndroidViewModel.Binding {
    /**
     * Holds whatever list onValue last received, and the Adapter reads it for the row count and
     * the values.
     */
    private var items: List<Any?> = emptyList()
    private val adapter = Adapter()

    init {
        // build() throws IllegalStateException unless a RecyclerView was set on the Builder.
        val recyclerView = checkNotNull(builder.recyclerView) { "no RecyclerView" }
        // A vertical LinearLayoutManager is used when none was given.
        recyclerView.layoutManager = builder.layoutManager ?: LinearLayoutManager(recyclerView.context)
        builder.decorations.forEach { recyclerView.addItemDecoration(it) }
        recyclerView.adapter = adapter
    }

    override fun onValue(value: Any?) {
        // A value that is not a List, null included, shows an empty list.
        items = (value as? List<*>).orEmpty()
        // The whole list is redrawn, because there is no diffing.
        adapter.notifyDataSetChanged()
    }

    fun notifyDataSetChanged() = adapter.notifyDataSetChanged()

    fun notifyItemChanged(position: Int) = adapter.notifyItemChanged(position)

    interface ItemBinder<T> {
        fun bind(view: RecyclerView, holder: DataBinder, value: T, position: Int)
    }

    interface OnItemClickListener<T> {
        fun onItemClick(view: View, value: T, position: Int)
    }

    interface ItemClickListener<T> : OnItemClickListener<T>

    interface OnItemLongClickListener<T> {
        fun onItemLongClick(view: View, value: T, position: Int): Boolean
    }

    /** One row: puts values into the views of the item layout by id. */
    class DataBinder(view: View) : RecyclerView.ViewHolder(view) {
        fun itemView(): View = itemView

        fun <V : View> getView(id: Int): V = itemView.findViewById(id)

        /** Text or a string resource into a TextView, a drawable resource or bitmap into an ImageView, a state into a Checkable. */
        fun bindValue(id: Int, value: Any?) {
            // ImageView is tested first and Checkable before TextView, so a CheckBox (both a
            // TextView and Checkable) gets a checked state, not text; views of other kinds are
            // left as they are.
            when (val view = itemView.findViewById<View>(id)) {
                is ImageView -> when (value) {
                    is Bitmap -> view.setImageBitmap(value)
                    is Int -> view.setImageResource(value)
                    else -> view.setImageDrawable(null)
                }
                is Checkable -> view.isChecked = value == true
                is TextView -> if (value is Int) view.setText(value) else view.text = value?.toString().orEmpty()
            }
        }

        fun set(id: Int, value: Int) = bindValue(id, value)
        fun set(id: Int, text: String?) = bindValue(id, text)

        /** Shows or hides the view. */
        fun set(id: Int, visible: Boolean) {
            getView<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
        }
        fun setImage(id: Int, value: Any?) = bindValue(id, value)
        fun image(id: Int, value: Any?) = bindValue(id, value)
        fun bindImg(id: Int, value: Int) = bindValue(id, value)
        fun bindImg(id: Int, value: Bitmap?) = bindValue(id, value)
        fun text(id: Int, text: String?) = bindValue(id, text)
        fun bindText(id: Int, text: String?) = bindValue(id, text)

        fun setText(id: Int, text: String?, visible: Boolean) {
            bindValue(id, text)
            getView<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
        }

        /** A null state hides the check box (the list is not in selection mode). */
        fun check(id: Int, checked: Boolean?, hideWhenNull: Boolean) {
            bindValue(id, checked)
            // With checked null and hideWhenNull false, the box stays visible and unchecked.
            getView<View>(id).visibility = if (checked == null && hideWhenNull) View.GONE else View.VISIBLE
        }
    }

    class Builder {
        internal var recyclerView: RecyclerView? = null
        internal var layoutManager: RecyclerView.LayoutManager? = null
        internal val decorations = mutableListOf<RecyclerView.ItemDecoration>()
        /**
         * The item layout resource; the adapter inflates it for every row.
         */
        internal var layout = 0
        internal var binder: ((RecyclerView, DataBinder, Any?, Int) -> Unit)? = null
        internal var click: ((View, Any?, Int) -> Unit)? = null
        internal var longClick: ((View, Any?, Int) -> Boolean)? = null

        fun setRecyclerView(view: RecyclerView) = apply { recyclerView = view }
        fun recyclerView(view: RecyclerView) = setRecyclerView(view)
        fun attach(view: RecyclerView) = setRecyclerView(view)

        fun setLayoutManager(manager: RecyclerView.LayoutManager) = apply { layoutManager = manager }
        fun layoutManager(manager: RecyclerView.LayoutManager) = setLayoutManager(manager)
        fun linearLayoutLayoutManager(manager: LinearLayoutManager) = setLayoutManager(manager)

        fun decoration(decoration: RecyclerView.ItemDecoration) = apply { decorations += decoration }
        fun addItemDecoration(decoration: RecyclerView.ItemDecoration) = decoration(decoration)

        /** The item layout and how a value fills it; [variable] is unused here. */
        @Suppress("UNCHECKED_CAST")
        fun <T> item(layoutRes: Int, variable: Any?, bind: (RecyclerView, DataBinder, T, Int) -> Unit) = apply {
            layout = layoutRes
            // The cast to T is not checked at run time, so a value of another type fails only
            // where bind uses it.
            binder = { view, holder, value, position -> bind(view, holder, value as T, position) }
        }

        fun <T> item(layoutRes: Int, variable: Any?, binder: ItemBinder<T>) = item<T>(layoutRes, variable, binder::bind)
        fun <T> setItem(layoutRes: Int, variable: Any?, binder: ItemBinder<T>) = item(layoutRes, variable, binder)
        fun <T> dataBinder(layoutRes: Int, variable: Any?, binder: ItemBinder<T>) = item(layoutRes, variable, binder)
        fun <T> setOnViewBindListener(layoutRes: Int, variable: Any?, binder: ItemBinder<T>) = item(layoutRes, variable, binder)
        fun <T> bindItems(layoutRes: Int, variable: Any?, binder: ItemBinder<T>) = item(layoutRes, variable, binder)

        @Suppress("UNCHECKED_CAST")
        fun <T> itemClick(listener: (View, T, Int) -> Unit) = apply { click = { v, value, p -> listener(v, value as T, p) } }
        fun <T> setOnItemClickListener(listener: OnItemClickListener<T>) = itemClick(listener::onItemClick)
        fun <T> setItemClickListener(listener: OnItemClickListener<T>) = setOnItemClickListener(listener)

        @Suppress("UNCHECKED_CAST")
        fun <T> itemLongClick(listener: (View, T, Int) -> Boolean) =
            apply { longClick = { v, value, p -> listener(v, value as T, p) } }
        fun <T> setOnItemLongClickListener(listener: OnItemLongClickListener<T>) = itemLongClick(listener::onItemLongClick)

        /**
         * The Builder stays owned by the binder, which reads its fields on every bind.
         */
        fun build() = RecyclerBinder(this)
    }

    /**
     * Has a single view type, so every row inflates the same layout.
     */
    private inner class Adapter : RecyclerView.Adapter<DataBinder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            DataBinder(LayoutInflater.from(parent.context).inflate(builder.layout, parent, false))

        override fun onBindViewHolder(holder: DataBinder, position: Int) {
            val value = items[position]
            // The !! holds because init already checked recyclerView.
            builder.binder?.invoke(builder.recyclerView!!, holder, value, position)
            // Listeners are set again on each bind, so a recycled row never keeps an earlier
            // value. At click time, adapterPosition may be RecyclerView.NO_POSITION (-1) if the
            // row is no longer bound to a position, such as after notifyDataSetChanged and before
            // the next layout.
            builder.click?.let { click -> holder.itemView.setOnClickListener { click(it, value, holder.adapterPosition) } }
            builder.longClick?.let { long -> holder.itemView.setOnLongClickListener { long(it, value, holder.adapterPosition) } }
        }
    }
}
