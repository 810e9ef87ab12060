/*
 * Shows a playback-rate menu as a dialog whose RecyclerView is driven by a RateMenuController
 * created in initView. Rate, list and speed-permission updates are forwarded to that controller,
 * so they do nothing until initView has run. setMoreController must be called before initView,
 * because initView hands mMoreController to the controller only once.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.Surface
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseMenuDialog
import shared.MoreMenuController
import shared.RateItem
import shared.RateMenuController
import shared.ViewLogUtil

class VideoRateDialog(
    context: Context,
    list: List<RateItem>?,
    private val sessionTag: String,
) : BaseMenuDialog(context, false) {

    var mContext: Context? = context
    var mList: List<RateItem>? = list
    var videoController: RateMenuController? = null
    var mMoreController: MoreMenuController? = null

    override fun getLayoutId(): Int {
        return R.layout.layout_video_rate
    }

    /**
     * Rotations 0 and 180 wrap the height; rotations 90 and 270 fill it.
     */
    override fun getHeight(): Int {
        val mWindowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = mWindowManager.defaultDisplay.rotation
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return WindowManager.LayoutParams.WRAP_CONTENT
        } else {
            return WindowManager.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * Mirrors getHeight: for example, ROTATION_90 gives WRAP_CONTENT width and MATCH_PARENT
     * height.
     */
    override fun getWidth(): Int {
        val mWindowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = mWindowManager.defaultDisplay.rotation
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return WindowManager.LayoutParams.MATCH_PARENT
        } else {
            return WindowManager.LayoutParams.WRAP_CONTENT
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        val rateRecycle: RecyclerView = findViewById(R.id.rateRecycle)
        // mList is read only here, so replacing mList later has no effect on the menu; notifyList
        // must be used instead.
        videoController = RateMenuController(rateRecycle, mList)
        videoController?.bind(mContext)
        videoController?.setMoreController(mMoreController)
        videoController?.setOnCloseListener {
            dismiss()
        }
        updateOrientation()
        // Posting defers the exposure log until the RecyclerView processes its queue, after
        // initView returns.
        rateRecycle.post {
            ViewLogUtil.logExposure(sessionTag, findViewById<FrameLayout>(R.id.flParent), 5)
        }
    }

    fun notifyData(rate: Float) {
        videoController?.notifyRate(rate)
    }

    /**
     * Returns null before initView has created the controller.
     */
    fun getList() = videoController?.getItems()

    fun notifyList(list: List<RateItem>?) {
        videoController?.notifyList(list)
    }

    fun setIsCanSpeed(isCanSpeed: Boolean) {
        videoController?.setCanSpeed(isCanSpeed)
    }

    fun setMoreController(moreController: MoreMenuController) {
        mMoreController = moreController
    }
}
