/*
 * Checks that a vault file is shared as a readable copy. shareDecrypted places the copy under the
 * external cache's decrypt folder with a .nomedia marker, then opens a chooser around an
 * ACTION_SEND carrying a FileProvider URI. scheduleClearCache later deletes the copy, either once
 * or through the unique periodic work "clearShareCache". The waits cover work that finishes off
 * the test thread.
 */
package com.valvatec.logic

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.valvatec.page.browser.waitFor
import com.valvatec.pojo.file.HiFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareHelperTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun sharesAVaultFileThroughTheChooserAndClearsTheCopiesOnceOrPeriodically() {
        // The stored name 7.bin carries no type; the MIME type image/jpeg and the copy's name both
        // come from the display name beach.jpg.
        val stored = File(app.filesDir, "vault/7.bin").apply { parentFile!!.mkdirs(); writeText("pixels") }
        ShareHelper.shareDecrypted(app, HiFile(stored.path, "beach.jpg"))
        waitFor("the chooser") { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/jpeg", send.action to send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content" to "com.valvatec.fileProvider", uri.scheme to uri.authority)
        val copy = File(app.externalCacheDir, "decrypt/beach.jpg")
        assertEquals("pixels", app.contentResolver.openInputStream(uri)!!.reader().readText())
        // Reading through the URI returns "pixels", the text written to the stored file.
        assertTrue(File(copy.parentFile, ".nomedia").exists())

        ShareHelper.scheduleClearCache()
        waitFor("the copy cleared") { !copy.exists() }
        // Clearing removes the copy but keeps the .nomedia marker.
        assertTrue(File(copy.parentFile, ".nomedia").exists())

        // Android installs the manifest's providers as the app starts; under Robolectric the test does.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The copy is written again so the periodic clean has something to delete.
        copy.writeText("pixels")
        ShareHelper.scheduleClearCache(use_periodic_work = true)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("clearShareCache").get().single()
        // Either state shows the unique work was enqueued.
        assertTrue(work.state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
        waitFor("the periodic clean") { !copy.exists() }
        assertFalse(copy.exists())
    }
}
