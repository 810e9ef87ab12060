/*
 * Drives VideoParseInfoDialog and VideoDialog inside a MainActivity, using a local HttpServer as
 * the video host. The sheet test walks its steps in order: each link's size is checked against the
 * server, the title is renamed through a child InputDialog, a folder is chosen through a child
 * chooser backed by BrowserDatabase, the cover plays the first link, and a download writes the
 * file into the chosen folder. The polling helpers idle, io, rows and waitFor come from the
 * browser page tests. The second test checks that VideoDialog shows its texts and buttons and
 * dismisses after the positive callback.
 */
package com.valvatec.common.dialog

import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lib.browser.pojo.VideoParseFile
import com.lib.browser.pojo.VideoParseInfo
import com.sun.net.httpserver.HttpServer
import com.valvatec.R
import com.valvatec.page.activity.MainActivity
import com.valvatec.page.browser.idle
import com.valvatec.page.browser.io
import com.valvatec.page.browser.rows
import com.valvatec.page.browser.waitFor
import com.valvatec.pojo.PrivacyFolder
import core.AppSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shared.DownloadTaskInfo
import shared.VideoPlayItem
import vault.common.data.db.browser.BrowserDatabase
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoDialogsTest {
    /** A video site on this machine: one file that answers, one that is gone. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every path shares one handler: /clip.mp4 answers 200 with 2048 bytes, any other path
        // answers 404 with an empty body.
        createContext("/") { ex ->
            val ok = ex.requestURI.path == "/clip.mp4"
            ex.responseHeaders.add("Content-Type", "video/mp4")
            // Only a HEAD for the good file carries a Content-Length of 2048, which the sheet
            // shows as that link's size.
            if (ok && ex.requestMethod == "HEAD") ex.responseHeaders.add("Content-Length", "2048")
            val body = ByteArray(if (ok) 2048 else 0)
            // A length of -1 tells HttpServer that no body follows, as HEAD needs; for GET the
            // length is the body size, and for the 404 that is 0.
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
            if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
            ex.close()
        }
        // Port 0 lets the system pick a free port; base reads the port actually bound.
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun videoSheetRenamesChoosesAFolderChecksEachLinkDownloadsAndPlays() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The duration 75 is shown as 01:15; only the first file carries a Referer header, and the
        // second points at a path the server answers with 404.
        val info = VideoParseInfo("Clip", "https://videos.example/watch", null, 75, null, listOf(
            VideoParseFile("a", "$base/clip.mp4", "720p", "mp4", mapOf("Referer" to "https://videos.example/")),
            VideoParseFile("b", "$base/gone.mp4", "360p", "mp4"),
        ))
        var played: VideoPlayItem? = null
        var downloaded: DownloadTaskInfo? = null
        val sheet = VideoParseInfoDialog().setData(info).supportAnimation(false)
            .setPlayCallback { played = it }.setDownloadCallback { downloaded = it }
        sheet.show(activity.supportFragmentManager, "sheet")
        idle()
        val root = sheet.requireView()
        val rows = { root.findViewById<RecyclerView>(R.id.recycler_view).rows() }
        // The link checks finish off the main thread, so the test polls until both rows exist and
        // the second shows Invalid link.
        waitFor("the link checks") { rows().size == 2 && rows()[1].text(R.id.text_size) == "Invalid link" }
        // The 2048 from Content-Length is formatted with the platform Formatter, so the expected
        // text follows the device locale.
        assertEquals(Formatter.formatFileSize(activity, 2048), rows()[0].text(R.id.text_size))
        assertEquals(listOf("Clip", "01:15", "Save to: Downloads"), listOf(R.id.title, R.id.duration, R.id.text_folder).map { root.text(it) })

        root.findViewById<View>(R.id.image_edit).performClick()
        idle()
        val input = sheet.childFragmentManager.findFragmentByTag("input_dialog") as InputDialog
        // A name containing a slash is refused: the InputDialog stays added and the title is
        // unchanged.
        input.requireView().findViewById<EditText>(R.id.edit_input).setText("bad/name")
        input.requireView().findViewById<View>(R.id.dialog_positive).performClick()
        idle()
        assertTrue("an invalid name keeps the dialog", input.isAdded)
        assertEquals("Clip", root.text(R.id.title))
        input.requireView().findViewById<EditText>(R.id.edit_input).setText("Holiday")
        // Runs main-looper tasks delayed up to 600 ms before the second tap on the positive
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        input.requireView().findViewById<View>(R.id.dialog_positive).performClick()
        idle()
        // Renaming changes both the shown title and the title field of the VideoParseInfo passed
        // to setData.
        assertEquals("Holiday" to "Holiday", root.text(R.id.title) to info.title)

        // Inserts the folder on a background thread and keeps the id it returns, which later names
        // the download directory.
        val trips = io { BrowserDatabase.get(activity).folders().insert(PrivacyFolder("Trips", 0, 3)) }
        root.findViewById<View>(R.id.text_folder).performClick()
        idle()
        val chooser = sheet.childFragmentManager.findFragmentByTag("folder_choose_dialog")!!.requireView()
        val folders = { chooser.findViewById<RecyclerView>(R.id.recycler_view).rows() }
        // The chooser loads its rows asynchronously; two rows are expected once the new Trips
        // folder is present.
        waitFor("the folders") { folders().size == 2 }
        folders().first { it.text(R.id.title) == "Trips" }.performClick()
        idle()
        assertEquals("Save to: Trips", root.text(R.id.text_folder))
        // Choosing a folder also stores its id as the default folder read back through AppSettings
        // with 0.
        assertEquals(trips, AppSettings.getDefaultFolderId(activity, 0))

        root.findViewById<View>(R.id.image_cover).performClick()
        assertEquals("$base/clip.mp4", played!!.path)
        // The played item carries the first link's path, its header map rendered as Referer:
        // value, and the renamed title.
        assertEquals("Referer: https://videos.example/" to "Holiday", played!!.header to played!!.title)

        rows()[1].performClick()
        root.findViewById<View>(R.id.button_download).performClick()
        // Selecting the 404 link and downloading gives an Invalid link toast.
        assertEquals("Invalid link", ShadowToast.getTextOfLatestToast())
        rows()[0].performClick()
        // Selecting the good link, then running delayed looper work, before the download tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        root.findViewById<View>(R.id.button_download).performClick()
        idle()
        // The download lands under filesDir/folders/<folder id>/ with the link's file name, and
        // the test waits until the task reports done before checking its 2048 bytes.
        val file = File(activity.filesDir, "folders/$trips/clip.mp4")
        assertEquals(file, downloaded!!.file)
        waitFor("the downloaded file") { downloaded!!.done }
        assertEquals(2048L, file.length())
    }

    @Test
    fun videoDialogShowsItsTitleInfoImageAndButtons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var tapped: View? = null
        // A null negative label hides the negative button, while setVideo with a drawable resource
        // makes the image visible.
        val dialog = VideoDialog().setTitle("Watch offline").setInfo("Saved videos play without a connection")
            .setVideo(R.drawable.ic_web).setPositiveButton("Got it").setNegativeButton(null).setPositiveCallback { tapped = it }
        dialog.show(activity.supportFragmentManager, "video")
        idle()
        val root = dialog.requireView()
        assertEquals(listOf("Watch offline", "Saved videos play without a connection", "Got it"),
            listOf(R.id.title, R.id.description, R.id.dialog_positive).map { root.text(it) })
        assertEquals(View.VISIBLE to View.GONE, root.findViewById<View>(R.id.image).visibility to root.findViewById<View>(R.id.dialog_negative).visibility)
        root.findViewById<View>(R.id.dialog_positive).performClick()
        idle()
        // The positive callback receives the clicked button view, and the dialog is dismissed
        // afterwards.
        assertEquals(root.findViewById<View>(R.id.dialog_positive), tapped)
        assertTrue(!dialog.isAdded)
    }
}
