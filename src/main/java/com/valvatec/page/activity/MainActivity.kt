package com.valvatec.page.activity

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvatec.R
import com.valvatec.vpn.VpnHelper

/** The launcher: one NavHostFragment on the app's navigation graph. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The VPN front end is set up once per process (its Application), not again when the
        // activity is created anew, as on a rotation.
        if (vpnApp !== application) {
            vpnApp = application
            VpnHelper.initVpn(this)
        }
        setContentView(R.layout.activity_main)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        VpnHelper.onActivityResult(requestCode, resultCode)
    }

    companion object {
        private var vpnApp: Application? = null
    }
}
