package com.valvatec.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valvatec.R
import com.valvatec.common.onSingleClick

/** The browser's first-visit guide: what the private browser keeps and what it doesn't. */
class BrowserGuideDialog : BaseDialog() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_browser_guide, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.dialog_positive).onSingleClick { dismissAllowingStateLoss() }
    }
}
