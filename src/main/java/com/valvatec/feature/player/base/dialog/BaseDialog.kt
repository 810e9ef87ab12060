package com.valvatec.feature.player.base.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.valvatec.feature.player.base.R

/**
 * The player's dialogs: a window of getWidth() by getHeight() holding getLayoutId(), set up by
 * initView and then initEvent when it is first shown.
 */
abstract class BaseDialog(context: Context) : Dialog(context, R.style.PlayerDialog) {
    abstract fun getLayoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    open fun initEvent() {}

    open fun getWidth(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    open fun getHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    private var dismissAsked = false

    // initView runs inside show(), before the window is up, where Dialog's dismiss does nothing: a
    // dialog that dismisses itself there is dismissed once show() has put it up.
    override fun show() {
        dismissAsked = false
        super.show()
        if (dismissAsked) super.dismiss()
    }

    override fun dismiss() {
        dismissAsked = true
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        window?.setLayout(getWidth(), getHeight())
        initView(savedInstanceState)
        initEvent()
    }
}
