/*
 * Menu dialog whose back press, after the base handling, reshows the parent dialog if one was
 * given.
 */
package com.valvatec.feature.player.base.dialog

import android.content.Context

abstract class BaseChildDialog(context: Context, var parentDialog: BaseDialog? = null, fullScreen: Boolean = true) : BaseMenuDialog(context, fullScreen) {

    override fun onBackPressed() {
        super.onBackPressed()
        parentDialog?.show()
    }
}
