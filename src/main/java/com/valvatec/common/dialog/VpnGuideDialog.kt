/*
 * Dialog that asks the user to grant VPN permission and, if granted, starts the VPN connection.
 * The grant result goes to an optional callback and to Analytics. Callers set a source tag with
 * setFrom before showing the dialog, because onViewCreated logs the impression and click events
 * with that tag. Tapping continue dismisses the dialog, requests permission through VpnHelper,
 * connects only on success, and then reports the result. A remote config entry can make the dialog
 * ignore the back key.
 */
package com.valvatec.common.dialog

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.valvatec.R
import com.valvatec.common.setOnClick
import com.valvatec.vpn.VpnHelper
import core.Analytics
import shared.ConfigEntry
import lib.shared.framework.remote.config.ConfigCenter

class VpnGuideDialog(val callback: ((Boolean) -> Unit)? = null) : BaseDialog() {

    /**
     * Source tag sent with every Analytics event; it stays empty unless setFrom is called.
     */
    private var from = ""

    /**
     * Fetched on first use in onViewCreated and then reused for the life of this dialog instance.
     */
    private val vpnControl: ConfigEntry by lazy {
        ConfigCenter.getConfig("vpn_control", "vpn_guide_dialog_control")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutId = R.layout.dialog_vpn_guide_normal
        return inflater.inflate(layoutId, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            window?.run {
                setBackgroundDrawableResource(android.R.color.transparent)
                setWindowAnimations(R.style.animate_dialog)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            // Taps outside are ignored, so the dialog closes only through continue or the back
            // key.
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(com.pelvobex.cal.privacy.R.id.btn_continue)
            .setOnClick {
                dismissAllowingStateLoss()
                val activity = requireActivity()
                VpnHelper.requestVpnPermission(activity) {
                    if (it) {
                        VpnHelper.connect()
                    }
                    callback?.invoke(it)
                    Analytics.trackResult(
                        "authorize",
                        from,
                        if (it) "suc" else "fail"
                    )
                }
                Analytics.trackEvent("click", from)
            }

        // Only the value 1 enforces the guide; a missing key defaults to 0, which leaves back
        // dismissal enabled.
        if (vpnControl.getInt("is_enforce", 0) == 1) {
            // Swallow the back key so the enforced guide cannot be dismissed
            dialog?.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }
        Analytics.trackEvent("imp", from)
    }

    fun setFrom(from: String): VpnGuideDialog {
        this.from = from
        return this
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, "VpnGuideDialog")
    }
}
