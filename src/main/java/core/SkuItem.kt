package core

/** One product of a purchase page: its store id, name (a string resource), price and whether it is picked. */
class SkuItem(private val skuId: String, val name: Int, val price: String, val discount: Int, selected: Boolean) {
    private var isSelected = selected

    val selected get() = isSelected

    fun skuId() = skuId

    fun price() = price

    fun setSelected(selected: Boolean) {
        isSelected = selected
    }
}
