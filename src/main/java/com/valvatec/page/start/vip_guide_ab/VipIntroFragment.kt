/*
 * Shows one page of the subscription intro pager, chosen by the "position" argument that
 * newInstance stores in the fragment's bundle together with a mode value. Depending on the
 * position, the page keeps the layout's texts or switches the title, description and banner to
 * multi-account content. Each time the page resumes, it logs a page-view event whose name also
 * depends on the position.
 */
package com.valvatec.page.start.vip_guide_ab

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import com.valvatec.R
import com.valvatec.common.ui.BaseFragment
import com.valvatec.common.ui.TaskVM
import core.Analytics

/**
 * Subscribe introduce page.
 */
class VipIntroFragment : BaseFragment<TaskVM>() {

    companion object {

        private const val POSITION = "position"
        private const val MODE = "mode"

        /**
         * Both values go into the fragment's arguments, so they come back with the fragment when
         * the system recreates it.
         */
        fun newInstance(position: Int, mode: Int) = VipIntroFragment().apply {
            arguments = bundleOf(POSITION to position, MODE to mode)
        }
    }

    override fun getNavigateId(): Int {
        return 0
    }


    override fun pageName(): String {
        return "VipIntro"
    }

    override fun layoutId(): Int {
        return R.layout.fragment_subscribe_intro
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableOnBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Position 0 keeps the default texts and only swaps the banner; any other case shows variant B
        if (arguments?.getInt(POSITION) == 0) {
            requireView().findViewById<AppCompatImageView>(R.id.top_banner)
                .setImageResource(R.drawable.img_app_intro_hide_app_a)
        } else {
            setUpMulAccountPage()
        }
    }

    private fun setUpMulAccountPage() {
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.mul_account)
        requireView().findViewById<TextView>(R.id.tv_desc).setText(R.string.mul_account_desc)
        requireView().findViewById<AppCompatImageView>(R.id.top_banner).setImageResource(R.drawable.img_app_intro_phone_record_a)
    }

    override fun onResume() {
        super.onResume()
        // A missing key makes getInt return 0, and null arguments give null here. Only position 1
        // logs the second-page event, and 0, null or any other value logs the first-page event.
        val position = arguments?.getInt(POSITION)
        if (position ==1){
            Analytics.instance.logEvent("sub_guide_2_page")
        }else{
            Analytics.instance.logEvent("sub_guide_1_page")
        }
    }

}
