/*
 * Base fragment for the pro guide pages; setupFeature turns a RecyclerView into the feature list,
 * inflating each row from the feature layout and filling it with FeatureItemBinder.
 */
package com.valvatec.page.start.vip_guide_ab

import androidx.recyclerview.widget.RecyclerView
import com.valvatec.R
import com.valvatec.common.ui.BaseFragment
import com.valvatec.base.widget.decoration.SpacesItemDecoration
import lib.ui.recycler.binding.RecyclerBinder

abstract class BaseProFragment<T : BaseProVM> : BaseFragment<T>() {
    fun setupFeature(recyclerView: RecyclerView) {
        RecyclerBinder.Builder().attach(recyclerView)
            .decoration(SpacesItemDecoration(0, resources.getDimensionPixelSize(R.dimen.qb_px_16)))
            .item(R.layout.item_guide_subscribe_feature, null, FeatureItemBinder)
            .build().also {
                // Registers the built binder under the same key that initFeatureData publishes its
                // list to.
                vm().bind(BaseProVM.EVENT_FEATURE_DATA, it)
            }
    }
}
