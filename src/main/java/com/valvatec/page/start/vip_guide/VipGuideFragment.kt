/*
 * Hosts the VIP start guide as a three-page pager: two intro pages, then the subscription page,
 * with a dot indicator shown only on the intro pages. Leaving the guide goes to the password page
 * when a user exists, or otherwise to the disguise guide, which is then marked as shown. While the
 * fragment is started, the activity is flagged secure, and the storage permission is requested
 * once it is resumed. onStop clears the flag again.
 */
package com.valvatec.page.start.vip_guide

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.valvatec.R
import com.valvatec.common.setSecure
import com.valvatec.page.setting.DefaultDisguiseGuideFragment
import com.valvatec.page.start.GuideBaseFragment
import com.valvatec.page.start.StartVM
import me.relex.circleindicator.CustomIndicator
import core.AppSettings

class VipGuideFragment : GuideBaseFragment<StartVM>() {

    override fun layoutId(): Int = R.layout.fragment_vip_guide

    override fun pageName(): String = "vip_guide"

    override fun getNavigateId(): Int = R.id.vipGuideFragment

    fun getViewModel(): StartVM {
        return vm()
    }

    override fun onBackPressed() {
        // Back is handled only on the last page, where the subscription child is asked to close
        // with reason "back". On the intro pages this override does nothing.
        val introPage = requireView().findViewById<ViewPager2>(R.id.intro_page)
        if (introPage != null &&
            introPage.currentItem == 2
        ) {
            childFragmentManager.fragments.filterIsInstance<GuideSubscribeFragment>().firstOrNull()
                ?.close("back")
        }
    }

    override fun toDisguiseGuidePage() {
        navigate(R.id.action_vipGuideFragment_to_defaultDisguiseGuideFragment,
            DefaultDisguiseGuideFragment.newInstance(1))

        AppSettings.disguiseGuideShown = true
    }

    override fun toMainFragment() {
        navigate(R.id.action_vipGuideFragment_to_mainFragment)
    }

    override fun onContinue(hasUser: Boolean) {
        if (hasUser) {
            navigate(R.id.action_vipGuideFragment_to_passwordFragment)
        } else {
            toDisguiseGuidePage()
        }
    }

    override fun onStart() {
        super.onStart()

        requireActivity().setSecure(true)

        // The block waits until the fragment is resumed and is cancelled when the lifecycle is
        // destroyed. Because each onStart launches a new request, the permission is asked again
        // after returning from the background.
        lifecycleScope.launchWhenResumed {
            requestSdcardPermission()
        }
    }

    override fun onStop() {
        super.onStop()

        // Paired with onStart, so the secure flag applies only while this guide is started.
        requireActivity().setSecure(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ViewPager2>(R.id.intro_page).adapter = PageAdapter(this)

        requireView().findViewById<ViewPager2>(R.id.intro_page).let { pager ->
            pager.offscreenPageLimit = 1
            // The indicator is given 3 pages, matching PageAdapter's count.
            requireView().findViewById<CustomIndicator>(R.id.intro_indicator).setViewPager(pager, 3)

            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    requireView().findViewById<CustomIndicator>(R.id.intro_indicator).also {
                        // Page 2, the subscription page, hides the indicator.
                        it.visibility = if (position in 0..1) View.VISIBLE else View.GONE
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        }
    }

    inner class PageAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int {
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            // Any position beyond 1 becomes the subscription fragment. FragmentStateAdapter adds
            // it to this fragment's childFragmentManager, which is where onBackPressed looks for
            // it.
            return if (position in 0..1) {
                AppIntroFragment.newInstance(position)
            } else {
                GuideSubscribeFragment()
            }
        }
    }
}
