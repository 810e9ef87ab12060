/*
 * Runs the update downloader against Robolectric's DownloadManager and checks the three ways a
 * download ends. An apk already fetched is reported and installed at once, a fresh request is
 * reported when DownloadManager broadcasts its own id, and a failure is reported with its message.
 * finish plays the system's part: it marks a queued request, writes the file on success and
 * broadcasts completion. It then idles the main looper so the downloader's receiver runs before
 * the assertions. Every listener call is recorded as a string in results.
 */
package com.valvatec.feature.update.download

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import androidx.core.content.FileProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import update.DownloadInfo
import update.Downloader
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DefaultDownloaderImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<String>()
    /**
     * Shadow of the app's DownloadManager, used to count requests and to reach each queued
     * request.
     */
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))

    /**
     * With autoInstall true, a finished download starts the install intent that installed() reads.
     */
    private fun downloader(autoInstall: Boolean) = DefaultDownloaderImpl(autoInstall).apply {
        setListener(object : Downloader.Listener {
            override fun onSuccess(context: Context, path: String) { results += "ok $path" }
            override fun onFailure(context: Context, msg: String) { results += "fail $msg" }
        })
    }

    @Before
    fun forgetFileRootsOfEarlierTests() {
        // FileProvider keeps each authority's roots in a static cache, and every test has its own files.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Takes the next started activity, so each call consumes one; it is null when nothing was
     * started.
     */
    private fun installed() = shadowOf(app).nextStartedActivity

    /** Finishes the download kept as [name] with [status], as DownloadManager would, and says so. */
    private fun finish(name: String, status: Int, id: Long? = null): File {
        // Request ids 0 to 20 are looked up, and the first request whose destination path ends
        // with name is taken, so each test uses distinct file names.
        val (found, request) = (0L..20L).mapNotNull { i -> downloads.getRequest(i)?.let { i to it } }
            .first { Shadow.extract<ShadowDownloadManager.ShadowRequest>(it.second).destination.path!!.endsWith(name) }
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).status = status
        val file = File(Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).destination.path!!)
        // Only a successful download gets content, "apk", which the install test later reads back
        // through the content URI.
        if (status == DownloadManager.STATUS_SUCCESSFUL) file.writeText("apk")
        // id overrides the real download id, letting a test broadcast an end that belongs to
        // another download.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id ?: found))
        shadowOf(Looper.getMainLooper()).idle()
        return file
    }

    @Test
    fun anExistingFileInstallsAtOnceThroughTheUpdateFileProvider() {
        downloader(false).download(app, DownloadInfo("https://updates.test/app-2.apk", "update-2.apk"))
        val apk = finish("update-2.apk", DownloadManager.STATUS_SUCCESSFUL)
        results.clear()
        // The second downloader finds the file the first one finished and reports it without
        // queuing anything, so the request count stays 1.
        downloader(true).download(app, DownloadInfo("https://updates.test/app-2.apk", "update-2.apk"))

        assertEquals(listOf("ok ${apk.path}"), results)
        assertEquals(1, downloads.requestCount)
        val install = installed()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install URI comes from the update FileProvider and carries a read grant, so the
        // installer can open the file.
        assertEquals("com.valvatec.updateFileProvider", install.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("apk", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }

    @Test
    fun downloadManagerFetchesThenInstallsAndReportsOrReportsFailure() {
        downloader(true).download(app, DownloadInfo("https://updates.test/app-3.apk", "update-3.apk"))
        downloader(false).download(app, DownloadInfo("https://updates.test/app-4.apk", "update-4.apk"))
        assertEquals(2, downloads.requestCount)

        // A completion for id 99 matches neither request and must be ignored.
        finish("update-3.apk", DownloadManager.STATUS_SUCCESSFUL, id = 99)
        assertEquals("another download's end is not ours", emptyList<String>(), results)

        val apk = finish("update-3.apk", DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(listOf("ok ${apk.path}"), results)
        assertEquals(Intent.ACTION_VIEW, installed().action)

        finish("update-4.apk", DownloadManager.STATUS_FAILED)
        // The failure message carries code 0, and with autoInstall off nothing is started.
        assertEquals("fail download http error code 0", results.last())
        assertNull(installed())
    }

    @Test
    fun aLeftoverThatNoFinishedDownloadWroteIsFetchedAgain() {
        // Two bytes are written directly, not by a finished download, so the downloader must queue
        // a fresh request instead of reporting at once.
        File(app.getExternalFilesDir(null), "update-5.apk").writeText("ap")
        downloader(true).download(app, DownloadInfo("https://updates.test/app-5.apk", "update-5.apk"))
        assertEquals(emptyList<String>(), results)

        val apk = finish("update-5.apk", DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(listOf("ok ${apk.path}"), results)
        // The finished download replaced the leftover's contents.
        assertEquals("apk", apk.readText())
    }

    @Test
    fun aDownloadStopsListeningAtItsEnd() {
        downloader(false).download(app, DownloadInfo("https://updates.test/app-6.apk", "update-6.apk"))
        finish("update-6.apk", DownloadManager.STATUS_FAILED)
        // After its end, the downloader no longer has a receiver for download completion.
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)))
    }
}
