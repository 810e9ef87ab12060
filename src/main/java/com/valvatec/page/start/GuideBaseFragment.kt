package com.valvatec.page.start

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.valvatec.common.ui.BaseFragment

/**
 * A first-run guide screen. When its [StartVM] has decided where the guide goes on, the screen is
 * told: [onContinue] (with or without a user) or [toMainFragment].
 */
abstract class GuideBaseFragment<VM : StartVM> : BaseFragment<VM>() {

    abstract fun toDisguiseGuidePage()

    abstract fun toMainFragment()

    abstract fun onContinue(hasUser: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed by the fragment, not its view, so a screen that comes back from the back stack
        // doesn't hear the last decision again.
        vm().bindVmEventHandler<Int>(this, StartVM.EVENT_NEXT) {
            when (it) {
                StartVM.NEXT_PASSWORD -> onContinue(true)
                StartVM.NEXT_DISGUISE_GUIDE -> onContinue(false)
                StartVM.NEXT_MAIN -> toMainFragment()
            }
        }
    }

    /** Asks for the shared storage that the vault keeps its files in, unless it is granted. */
    fun requestSdcardPermission() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(permission), 1)
        }
    }
}
