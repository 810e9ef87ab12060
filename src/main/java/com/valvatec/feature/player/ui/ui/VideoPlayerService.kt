/*
 * Foreground service started and stopped by PlayerView. Each start command rebuilds one
 * notification, titled from the controller's current playlist item, and puts the service in the
 * foreground with it. Every button, the tap and the swipe-away are broadcasts to
 * NotificationReceiver, told apart only by their action string.
 */
package com.valvatec.feature.player.ui.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.player.ui.R
import lib.feature.player.core.media.control.PlayerController
import java.io.File

/**
 * The playback service: it keeps the player alive in the background with a media notification whose
 * buttons (previous, play/pause, next, close) and tap reach NotificationReceiver.
 */
class VideoPlayerService : Service() {
    /**
     * Binding is not offered; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start, as startForegroundService requires. The fixed id means later starts
        // replace the same notification.
        startForeground(NOTIFICATION_ID, notification())
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        // Notification channels only exist from Android O on; creating the same channel id again
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.video_player_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // The title is read once here and stays until the next start command. An index outside the
        // playlist leaves it empty.
        val engine = PlayerController.getInstance()
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.video_ic_loop_order_list)
            .setContentTitle(engine.playlist.getOrNull(engine.index)?.let { it.title ?: File(it.path).name })
            .setContentIntent(action("notify_click"))
            .setDeleteIntent(action("notify_close"))
            .addAction(0, getString(R.string.video_previous), action("notify_pre"))
            .addAction(0, getString(R.string.video_play_pause), action("notify_toggle"))
            .addAction(0, getString(R.string.video_next), action("notify_next"))
            .addAction(0, getString(R.string.video_close), action("notify_close"))
            .build()
    }

    /**
     * The name's hash as request code, together with its action, keeps each button's intent
     * distinct. The close button and the swipe-away share notify_close.
     */
    private fun action(name: String) = PendingIntent.getBroadcast(
        this, name.hashCode(), Intent(this, NotificationReceiver::class.java).setAction(name),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    companion object {
        private const val CHANNEL = "video_player"
        private const val NOTIFICATION_ID = 1009

        fun start(context: Context) = ContextCompat.startForegroundService(context, Intent(context, VideoPlayerService::class.java))

        fun stop(context: Context) = context.stopService(Intent(context, VideoPlayerService::class.java))
    }
}
