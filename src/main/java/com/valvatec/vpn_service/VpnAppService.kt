/*
 * Subclasses an imported VPN service base to supply this app's notification pieces: the launcher
 * icon, a PendingIntent that opens MainActivity, and RemoteViews inflated from one layout.
 */
package com.valvatec.vpn_service

import android.app.PendingIntent
import android.content.Intent
import android.widget.RemoteViews
import com.pelvobex.cal.privacy.R
import com.miderex.sdk.AppVpnService
import com.valvatec.page.activity.MainActivity
import kotlin.random.Random

class VpnAppService : AppVpnService() {

    private var compactNotification: RemoteViews? = null
    private var expandedNotification: RemoteViews? = null

    /**
     * Any Throwable from the superclass call is caught and dropped here and in d(intent) below.
     */
    override fun a(intent: PendingIntent?, title: String?, isUpdate: Boolean) {
        try {
            super.a(intent, title, isUpdate)
        } catch (t: Throwable) {
        }
    }

    override fun d(intent: PendingIntent?) {
        try {
            super.d(intent)
        } catch (t: Throwable) {
        }
    }

    /**
     * Both x and y return empty lists, and y returns a new mutable one.
     */
    override fun x(): List<String> {
        return emptyList()
    }

    override fun y(): List<String> {
        return ArrayList()
    }

    override fun d(): PendingIntent? {
        val intent =
            Intent(this, MainActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and drops the activities above
        // it.
        intent.putExtra("source", 10010)
        intent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The request code is random in 0..999, so two calls usually get distinct PendingIntents.
        return PendingIntent.getActivity(
            this,
            Random.nextInt(1000),
            intent,
            0
        )
    }

    override fun w(): Int {
        return R.mipmap.ic_launcher
    }

    /**
     * Each call rebuilds the view from the same layout, and the Boolean argument here and in
     * d(isBackStage) does not change the result.
     */
    override fun e(isVpnConnected: Boolean): RemoteViews? {
        compactNotification = createNotificationView()
        return compactNotification
    }

    private fun createNotificationView(): RemoteViews {
        return RemoteViews(
            packageName,
            R.layout.layout_vpn_notification
        )
    }

    override fun a(
        isConnected: Boolean, todayConsumeUp: Long?, todayConsumeDown: Long?,
        seconds: Long?, connectName: String?, isLinking: Boolean?
    ) {
    }

    override fun d(isBackStage: Boolean): RemoteViews? {
        expandedNotification = createNotificationView()
        return expandedNotification
    }

}
