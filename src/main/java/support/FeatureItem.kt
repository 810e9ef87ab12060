package support

/** A VIP feature in a purchase page's list: icon and title resources. */
class FeatureItem(private val iconRes: Int, private val titleRes: Int) {
    fun iconRes() = iconRes

    fun titleRes() = titleRes
}
