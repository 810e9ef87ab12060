/*
 * Checks GpReferrerBroadcastReceiver, which handles the INSTALL_REFERRER broadcast sent to the
 * app. A referrer in the broadcast extras is stored in the install_referrer preferences and
 * reported as a get_gp_refere event in Analytics. Without one, nothing is stored from the
 * broadcast and an event with a null referer is reported; once a Play Store package and its
 * referrer service are registered, the next broadcast gets the referrer from that service through
 * IGetInstallReferrerService and stores it.
 */
package com.valvatec.feature.channel.receiver

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import core.Analytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpReferrerBroadcastReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the preferences as they are now; null means no referrer was
     * stored.
     */
    private val saved get() = app.getSharedPreferences("install_referrer", 0).getString("referrer", null)

    private fun install(extras: Bundle) {
        // Setting the package makes the broadcast explicit to this app, and the idle after it lets
        // the receiver run.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName).putExtras(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theReferrerReachesReferrerManagerAndItsEventIsRecorded() {
        install(Bundle().apply { putString("referrer", "utm_source=news&utm_medium=banner") })
        assertEquals("utm_source=news&utm_medium=banner", saved)
        assertTrue(Analytics.events.contains("report(get_gp_refere, {referer=utm_source=news&utm_medium=banner})"))
    }

    @Test
    fun withoutOneInTheBroadcastItIsAskedOfThePlayStoresReferrerService() {
        install(Bundle().apply { putString("other", "x") })
        assertNull("no Play Store here", saved)
        assertTrue(Analytics.events.contains("report(get_gp_refere, {referer=null})"))

        val play = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).apply {
            // The referrer service is only reached once a com.android.vending package with this
            // version code is installed and offers the bind action.
            installPackage(PackageInfo().apply { packageName = play.packageName; @Suppress("DEPRECATION") versionCode = 80837300 })
            addServiceIfNotPresent(play)
            addIntentFilterForService(play, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        }
        // Binding to the Play component returns this stub, whose c override answers with a bundle
        // holding install_referrer.
        shadowOf(app).setComponentNameAndServiceForBindService(play, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=play") }
        })
        install(Bundle().apply { putString("other", "x") })
        assertEquals("utm_source=play", saved)
    }
}
