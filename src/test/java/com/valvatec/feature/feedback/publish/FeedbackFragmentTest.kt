/*
 * Checks FeedbackFragment hosted in a plain AppCompatActivity: text limits, picture picking and
 * upload, sending, and failures. Pictures come back from ACTION_PICK as content URIs, which the
 * Gallery provider resolves to file paths. Each pick triggers an upload shown under a loading
 * dialog; FeedbackNetworkManager params start as null in each test, so uploads fail until init is
 * called. Successful uploads and sent feedback appear under filesDir/feedback_server, an images
 * directory and a feedback.jsonl file that the tests read. Native graphics mode lets JPEGs be
 * really encoded and decoded.
 */
package com.valvatec.feature.feedback.publish

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.valvatec.feature.feedback.R
import com.valvatec.feature.feedback.network.FeedbackNetworkManager
import com.valvatec.feature.feedback.network.UploadParams
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackFragmentTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var fragment: FeedbackFragment
    /**
     * A getter, since activity is only set in the setup method.
     */
    private val server get() = File(activity.filesDir, "feedback_server")

    /** The gallery that ACTION_PICK answers from: a picked URI's file path. */
    class Gallery : ContentProvider() {
        // Shared by every Gallery instance and every test: maps a content URI string to the file
        // path to report.
        companion object { val paths = HashMap<String, String>() }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { paths[uri.toString()]?.let { addRow(arrayOf(it)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun openAsItsHostDoes() {
        // Clearing the params first means the first upload in a test fails unless init is called.
        FeedbackNetworkManager.params = null
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        // Its own host activity, as a page of the app's settings would open it.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = FeedbackFragment().apply { arguments = FeedbackFragment.createArguments("slidebar") }
        // Added to the back stack, so back presses and the end of sending remove the fragment.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit()
        idle()
    }

    @Test
    fun sendsFeedbackWithUploadedPicturesThenThanksAndGoesBack() {
        val text = find<EditText>(R.id.etAdVise)
        // Submitting with empty text leaves the fragment in place.
        tap(find(R.id.btnSubmit))
        assertTrue("empty text is refused", fragment.isAdded)

        text.setText("x".repeat(1200))
        // 1200 characters give a counter of 1000.
        assertEquals("1000", find<TextView>(R.id.tvCurTextNum).text.toString())
        // The surrounding spaces are trimmed before sending.
        text.setText("  The player stops after a minute  ")
        find<EditText>(R.id.etContactInfo).setText("me@mail.test")

        // No feedback server yet: the upload fails and the picture offers a retry.
        pick(picture("first.jpg"))
        assertEquals(activity.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, tile(0).findViewById<View>(R.id.flFail).visibility)
        assertTrue(broadcastActions().contains(FeedbackFragment.FEEDBACK_ACTION_CHOOSE_PICTURE))

        FeedbackNetworkManager.init(UploadParams("https://feedback.test"))
        // Tapping the failed tile uploads it again, now with params set, so one image reaches the
        // server and the overlay hides.
        tile(0).performClick()
        waitForUpload()
        assertEquals(1, File(server, "images").list()!!.size)
        assertEquals(View.GONE, tile(0).findViewById<View>(R.id.flFail).visibility)

        // Over 3 MB: compressed before it is sent; the compressed copy is then deleted.
        pick(picture("large.jpg", padTo = 3_500_000))
        pick(picture("third.jpg"))
        pick(picture("fourth.jpg"))
        val kept = File(server, "images").listFiles()!!
        // Every stored image is under 3 MiB, including the padded 3.5 MB one, and no compressed
        // .jpg is left in the external cache.
        assertTrue(kept.all { it.length() < 3 * 1024 * 1024 })
        assertEquals(0, activity.externalCacheDir!!.listFiles()!!.count { it.name.endsWith(".jpg") })
        assertEquals("4", find<TextView>(R.id.tvPhoneNum).text.toString())
        // With four pictures the count reads 4 and the row holds only the four picture tiles.
        assertEquals("no add tile at 4 pictures", 4, find<LinearLayout>(R.id.llImage).childCount)
        tap(find(R.id.btnSubmit))
        assertEquals(activity.getString(R.string.thanks_your), ShadowToast.getTextOfLatestToast())
        assertFalse(fragment.isAdded)
        // The tests read the sent feedback as a single JSON line holding the trimmed content, the
        // contact and the four images.
        waitFor { File(server, "feedback.jsonl").exists() }
        val sent = JSONObject(File(server, "feedback.jsonl").readLines().single())
        assertEquals("The player stops after a minute", sent.getString("content"))
        assertEquals("me@mail.test", sent.getString("contact"))
        assertEquals(4, sent.getJSONArray("images").length())
    }

    @Test
    fun withoutNetworkNothingIsSentAndAnUnreadableBigPictureIsDropped() {
        FeedbackNetworkManager.init(UploadParams("https://feedback.test"))
        // A 3.5 MB file of zero bytes cannot be decoded, so it is dropped and the count stays 0.
        pick(File(activity.cacheDir, "notes.jpg").apply { writeBytes(ByteArray(3_500_000)) })
        assertEquals("0", find<TextView>(R.id.tvPhoneNum).text.toString())

        // With no active network, submitting shows feedback_network_error, keeps the fragment and
        // writes no feedback.jsonl.
        shadowOf(activity.applicationContext.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        find<EditText>(R.id.etAdVise).setText("Crash on start")
        tap(find(R.id.btnSubmit))
        assertEquals(activity.getString(R.string.feedback_network_error), ShadowToast.getTextOfLatestToast())
        assertTrue(fragment.isAdded)
        assertFalse(File(server, "feedback.jsonl").exists())
    }

    @Test
    fun anUploadThatFailsAfterThePageIsGoneOnlySaysSo() {
        // The pick returns before the upload ends; back then closes the loading dialog and the
        // page while the upload is still running.
        pick(picture("late.jpg"), thenWait = false)
        ShadowDialog.getLatestDialog().onBackPressed()
        activity.onBackPressed()
        assertFalse(fragment.isAdded)
        // The failure still shows its toast after the fragment is removed.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.upload_fail) }
    }

    /**
     * Looks inside the fragment's view; valid only while the fragment has a view.
     */
    private fun <T : View> find(id: Int): T = fragment.requireView().findViewById(id)

    private fun tile(i: Int) = find<LinearLayout>(R.id.llImage).getChildAt(i)

    private fun broadcastActions() = shadowOf(activity.application).broadcastIntents.map { it.action }

    /** A small JPEG, or one padded past [padTo] bytes (it still decodes). */
    private fun picture(name: String, padTo: Int = 0) = File(activity.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Pads with zero bytes up to padTo; the assertion then checks the padded file still
        // decodes as an image.
        if (length() < padTo) appendBytes(ByteArray(padTo - length().toInt()))
        assertTrue(inputStream().use { BitmapFactory.decodeStream(it) } != null)
    }

    /** Taps the add tile and answers the picker with [file], as the gallery would; then waits for its upload. */
    private fun pick(file: File, thenWait: Boolean = true) {
        val uri = "content://media/external/images/media/${file.name}"
        Gallery.paths[uri] = file.path
        val llImage = find<LinearLayout>(R.id.llImage)
        // The add tile is always the row's last child, after any picture tiles.
        llImage.getChildAt(llImage.childCount - 1).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        // Feeds the picker's result back to the activity as RESULT_OK with the gallery URI, as the
        // system would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        if (!thenWait) return
        idle()
        waitForUpload()
    }

    /** The loading spinner closes when the upload's answer is in. */
    private fun waitForUpload() = waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }

    /** A finger's tap, which a button that is not clickable ignores. */
    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        // Touch events go through dispatchTouchEvent rather than performClick, so a button that is
        // not clickable ignores them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 200 rounds of idling then sleeping 20 ms, about 4 seconds, before failing, since
        // uploads finish off the main thread.
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
