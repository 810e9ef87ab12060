/*
 * Checks that the vault's foreground service shows nothing when the queue is empty. It also checks
 * that a task queued while the app is in the background shows its progress in notification 100
 * until it ends, after which the service leaves the foreground.
 */
package com.valvatec.services

import android.app.Notification
import android.app.NotificationManager
import com.valvatec.vpn.VpnApp
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vault.common.task.ProgressTask
import vault.common.task.TaskHub

@RunWith(RobolectricTestRunner::class)
class VaultForegroundServiceTest {
    private val release = CountDownLatch(1)
    private val done = mutableListOf<String>()

    private inner class Copy(val name: String) : ProgressTask() {
        override fun run() {
            // The test later reads 10 as the notification's maximum and 4 as its progress.
            publishProgress(10, 4)
            // Holds the task mid-run so the notification can be checked; the 20 s limit keeps a
            // missed countDown from hanging the worker.
            release.await(20, TimeUnit.SECONDS)
            synchronized(done) { done += name }
        }
    }

    @Test
    fun aQueuedTaskRunsAndShowsItsProgressInAForegroundNotificationWhileTheAppIsInTheBackground() {
        val vpn = VpnApp(servers = false)
        try {
            val service = Robolectric.buildService(VaultForegroundService::class.java).create()
            val shadow = shadowOf(service.get())
            // Nothing queued: nothing to show.
            service.startCommand(0, 1)
            assertNull(shadow.lastForegroundNotification)

            vpn.controller.pause().stop()
            TaskHub.worker.taskQueue().add(Copy("photos"))
            VaultForegroundService.start(vpn.app)
            // Robolectric records start() rather than running it, so the recorded intent is handed
            // to the service by hand.
            service.withIntent(shadowOf(vpn.app).nextStartedService).startCommand(0, 2)
            val notifications = shadowOf(vpn.app.getSystemService(NotificationManager::class.java))
            vpn.until { notifications.getNotification(100)?.extras?.getInt(Notification.EXTRA_PROGRESS) == 4 }
            assertEquals(10, notifications.getNotification(100).extras.getInt(Notification.EXTRA_PROGRESS_MAX))
            assertEquals(100, shadow.lastForegroundNotificationId)
            release.countDown()
            vpn.until { shadow.isForegroundStopped && synchronized(done) { done == listOf("photos") } }
        } finally {
            vpn.close()
        }
    }
}
