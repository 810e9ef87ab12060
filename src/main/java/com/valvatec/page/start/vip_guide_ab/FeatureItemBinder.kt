/*
 * Fills one feature row by putting the item's icon resource into iv_feature and its title resource
 * into tv_feature.
 */
package com.valvatec.page.start.vip_guide_ab

import androidx.recyclerview.widget.RecyclerView
import com.valvatec.R
import support.FeatureItem
import lib.ui.recycler.binding.RecyclerBinder

object FeatureItemBinder : RecyclerBinder.ItemBinder<FeatureItem> {
    override fun bind(view: RecyclerView, holder: RecyclerBinder.DataBinder, item: FeatureItem, position: Int) {
        holder.set(R.id.iv_feature, item.iconRes())
        holder.set(R.id.tv_feature, item.titleRes())
    }
}
