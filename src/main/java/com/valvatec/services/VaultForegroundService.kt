/*
 * Runs one queued vault task at a time on a background thread and shows its progress in a
 * notification only while the app is in the background. Each start command takes the next task
 * from TaskHub's queue and hands it to a single worker thread, whose progress listener refreshes
 * the notification. FgBgOb foreground changes remove the notification when the app comes forward
 * and restore it when the app leaves while the running flag is set.
 */
package com.valvatec.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.pelvobex.cal.privacy.R
import com.valvatec.page.activity.MainActivity
import app.common.support.logging.core.output.Logger
import core.FgBgOb
import vault.common.task.ProgressTask
import vault.common.task.TaskHub
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows a progress notification while a pending task is processed in the background.
 */
class VaultForegroundService : Service(), FgBgOb.Listener {

    /**
     * One thread, so tasks from repeated start commands run one after another in start order.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(1)

    /**
     * Set on the main thread when a command starts and cleared on the worker after the task ends;
     * onForegroundChanged reads it to decide whether to bring the notification back.
     */
    private val running = AtomicBoolean(false)

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.info(TAG, "onDestroy")
        stopForeground(true)
        FgBgOb.instance.unregister(this)
        // A task in flight still runs to its end; then the worker thread ends.
        executor.shutdown()
    }

    override fun onCreate() {
        super.onCreate()
        Logger.info(TAG, "onCreate")
        FgBgOb.instance.register(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.info(TAG, "onStartCommand")
        running.set(true)
        // Each start command takes at most one task; with an empty queue the service does nothing
        // and asks not to be restarted.
        val task = TaskHub.worker.taskQueue().nextTask()
        if (task == null) {
            running.set(false)
            return START_NOT_STICKY
        }

        if (!FgBgOb.instance.isForeground()) {
            // In the foreground no notification is posted; onForegroundChanged adds one later if
            // the user leaves while the task runs.
            startForegroundNotification(0, 0)
        }
        executor.execute {
            // The listener is set on the worker before run, so each progress report from run
            // reaches updateProgressNotification on this worker thread.
            task.setProgressListener(object : ProgressTask.ProgressListener {

                override fun onProgress(max: Int, progress: Int) {
                    updateProgressNotification(max, progress)
                }
            })
            task.run()
            // stopForeground removes the notification but does not stop the service.
            stopForegroundTask()
            running.set(false)
            Logger.info(TAG, "after GlobalScope")
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onForegroundChanged(context: Context, foreground: Boolean) {
        Logger.info(TAG, "onChange foreground=$foreground")
        if (foreground) {
            stopForeground(true)
            return
        }
        if (running.get()) {
            // Passing 0, 0 shows an indeterminate bar until the next onProgress call replaces it.
            startForegroundNotification(0, 0)
        }
    }


    private fun startForegroundNotification(max: Int, progress: Int) {
        Logger.info(TAG, "startForegroundService")
        // From Android M on, the notification uses the calculator small icon tinted with
        // colorPrimary; older versions use the launcher icon.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            buildColoredProgressNotification(max, progress)
        } else {
            buildProgressNotification(max, progress)
        }
        // startForeground and updateProgressNotification share NOTIFY_ID, so each update replaces
        // this notification rather than adding another.
        startForeground(NOTIFY_ID, notification)
    }

    private fun updateProgressNotification(max: Int, progress: Int) {
        Logger.debug(TAG, "updateNotifiProcess max=$max progress=$progress")
        // While the app is in the foreground progress reports are dropped and no notification is
        // posted.
        if (FgBgOb.instance.isForeground()) {
            return
        }
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            buildColoredProgressNotification(max, progress)
        } else {
            buildProgressNotification(max, progress)
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.notify(NOTIFY_ID, notification)
    }

    private fun stopForegroundTask() {
        Logger.info(TAG, "stopForeTask")
        stopForeground(true)
    }


    /**
     * On Android O and later the channel must exist before a notification can use it, so each
     * builder calls this first with the id "process".
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String, importance: Int) {
        val channel = NotificationChannel(channelId, channelName, importance)
        val manager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * The bar is indeterminate when max is 0, as in the 0, 0 call from
     * startForegroundNotification; onProgress(200, 50) shows a bar a quarter full.
     */
    private fun buildProgressNotification(max: Int, progress: Int): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("process", "First Channel", NotificationManager.IMPORTANCE_MAX)
        }
        return NotificationCompat.Builder(this, "process")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.processing))
            .setProgress(max, progress, max == 0)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentIntent(createMainPendingIntent())
            .build()
    }

    private fun buildColoredProgressNotification(max: Int, progress: Int): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("process", "First Channel", NotificationManager.IMPORTANCE_MAX)
        }
        return NotificationCompat.Builder(this, "process")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.processing))
            .setProgress(max, progress, max == 0)
            .setSmallIcon(R.drawable.ic_calculator_small)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentIntent(createMainPendingIntent())
            .build()
    }


    private fun createMainPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT with request code 0
        // reuses and refreshes one PendingIntent.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    companion object VaultForegroundServiceLauncher {

        private const val TAG = "VaultForegroundService"
        private const val NOTIFY_ID = 100

        /**
         * Start vault foreground service
         *
         * @param context context used to start the service
         */
        fun start(context: Context) {
            Logger.info(TAG, "startService")
            context.startService(Intent(context, VaultForegroundService::class.java))
        }
    }
}
