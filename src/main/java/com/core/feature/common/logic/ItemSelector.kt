package com.core.feature.common.logic

/** Which positions of a list are selected; [items] are the selected ones, in list order. */
class ItemSelector<T>(private val source: List<T>) {
    fun interface SelectListener<T> {
        /** [index] is the changed position, or -1 when the whole selection changed. */
        fun onSelectChanged(index: Int, selected: List<T>)
    }

    var listener: SelectListener<T>? = null
    private val positions = sortedSetOf<Int>()

    val items: List<T> get() = positions.filter { it < source.size }.map { source[it] }

    fun count() = items.size
    fun isSelected(position: Int) = position in positions
    fun isAllSelected() = source.isNotEmpty() && count() == source.size

    fun select(position: Int) = change(position) { positions.add(position) }
    fun toggle(position: Int) = change(position) { if (!positions.remove(position)) positions.add(position) }
    fun selectAll() = change(-1) { positions.addAll(source.indices) }
    fun unselectAll() = change(-1) { positions.clear() }
    fun clear() = unselectAll()

    private fun change(index: Int, block: () -> Unit) {
        block()
        listener?.onSelectChanged(index, items)
    }
}
