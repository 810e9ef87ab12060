/*
 * Full-screen guide overlay that inflates its layout into itself and dims everything behind it
 * with a translucent dark background. It turns the finger animation by 180 degrees and forwards
 * taps on the more-image to a callback the caller supplies. Views are looked up once and then
 * served from a per-id cache.
 */
package com.valvatec.common.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.pelvobex.cal.privacy.R
import com.valvatec.R as PrivacyR
import com.valvatec.common.setOnClick

/**
 * 导航栏新UI引导
 */
class BrowserNavNewUIGuide constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val viewCache = HashMap<Int, View>()

    init {
        View.inflate(context, R.layout.layout_browser_nav_new_ui_guide, this)
        setBackgroundColor(Color.parseColor("#cc010101"))
        isClickable = true  // 拦截事件防止到达底层
        findCachedView<FingerTouchView>(PrivacyR.id.finger_touch).setDegree(180f)
        // The lambda reads callback at tap time, so a callback set after construction still takes
        // effect.
        findCachedView<AppCompatImageView>(PrivacyR.id.image_guide_more).setOnClick { view ->
            callback?.invoke(view)
        }
    }

    /**
     * 设置点击事件回调
     */
    var callback: ((View) -> Boolean)? = null

    fun setClickCallback(cb: ((View) -> Boolean)?) {
        callback = cb
    }

    /**
     * 查找并缓存View
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findCachedView(viewId: Int): T = viewCache.getOrPut(viewId) { findViewById(viewId) } as T
}
