/*
 * Shows one page of the subscription guide intro, and newInstance passes it a position argument
 * that picks the page. Position 1 swaps the banner and texts for the parallel-space content and
 * reports the page as sub_guide_2_page. Any other value keeps the layout's default content and
 * reports sub_guide_1_page. A missing bundle or key counts as another value, because it compares
 * as null or reads as 0.
 */
package com.valvatec.page.start.vip_guide

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import com.valvatec.R
import com.valvatec.common.ui.BaseFragment
import com.valvatec.common.ui.TaskVM
import core.Analytics

class AppIntroFragment : BaseFragment<TaskVM>() {
    companion object {
        private const val POSITION = "position"
        fun newInstance(position: Int): AppIntroFragment {
            val fragment = AppIntroFragment()
            // The position goes into the arguments bundle, so it is still there when the system
            // recreates the fragment.
            fragment.arguments = bundleOf(POSITION to position)
            return fragment
        }
    }

    override fun layoutId(): Int = R.layout.fragment_app_intro
    override fun getNavigateId(): Int = 0
    override fun pageName(): String = "app_intro"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableOnBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the page event is reported again each time the fragment
        // comes back to the foreground.
        if (arguments?.getInt(POSITION) == 1) {
            Analytics.trackPage("sub_guide_2_page")
        } else {
            Analytics.trackPage("sub_guide_1_page")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments?.getInt(POSITION) == 1) {
            // Only position 1 touches these views; every other position shows whatever the layout
            // defines.
            requireView().findViewById<AppCompatImageView>(R.id.top_banner).setImageResource(R.drawable.img_app_intro_parallel_space)
            requireView().findViewById<TextView>(R.id.guide_title).setText(R.string.parallel_space)
            requireView().findViewById<TextView>(R.id.guide_des).setText(R.string.parallel_space_des)
            requireView().findViewById<TextView>(R.id.guide_content).setText(R.string.parallel_space_content)
        }
    }
}
