package me.relex.circleindicator

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager2.widget.ViewPager2

/** The dots of a pager whose pages repeat: [count] dots, following the page modulo count. */
class CustomIndicator(context: Context, attrs: AttributeSet?) : CircleIndicator3(context, attrs) {
    fun setViewPager(pager: ViewPager2, count: Int) {
        createIndicators(count, pager.currentItem % count)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = animatePageSelected(position % count)
        })
    }
}
