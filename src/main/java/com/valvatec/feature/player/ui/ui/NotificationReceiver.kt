/*
 * Turns notification button broadcasts into calls on the shared PlayerController, chosen by the
 * intent's action string. onReceive stores the context that handleAction needs to stop the service
 * and open the player page. Actions it does not list are ignored.
 */
package com.valvatec.feature.player.ui.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import lib.feature.player.core.base.util.ToolkitAction
import lib.feature.player.core.media.control.PlayerController
import android.text.TextUtils

class NotificationReceiver : BroadcastReceiver() {
    private var context: Context? = null
    private var lastAction: String? = null

    override fun onReceive(context: Context?, intent: Intent) {
        this.context = context
        val userAction = intent.action
        // Stores the first action received and keeps it while lastAction stays non-empty.
        if (TextUtils.isEmpty(lastAction)) {
            lastAction = userAction
        }
        // Throws if the broadcast carries no action.
        handleAction(userAction!!)
    }

    /**
     * If called before any onReceive, context is still null, so the close and click branches would
     * throw.
     */
    fun handleAction(action: String) {
        val player = PlayerController.getInstance()
        when (action) {
            "notify_close" -> {
                player.close(false)
                VideoPlayerService.stop(context!!)
            }
            "notify_toggle" -> player.togglePlay("notification")
            "notify_next" -> player.playNext()
            "notify_pre" -> player.playPrevious()
            "notify_click" -> {
                player.onNotificationClick()
                ToolkitAction.openPlayerPage(context!!)
            }
        }
    }
}
