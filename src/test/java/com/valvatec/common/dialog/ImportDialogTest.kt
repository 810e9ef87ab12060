/*
 * Checks ImportDialog against an app registered in Robolectric's package manager, using the host
 * activity's fragment manager and main looper. The installed helper registers a package with a
 * label, an APK path, two permissions and a target SDK. The show helper opens the dialog for that
 * package and idles the looper so the view exists. Each test then taps through the tap helper,
 * which runs pending and short-delayed looper work, and checks the ApkInfo handed to the import
 * callback and whether the dialog is still added.
 */
package com.valvatec.common.dialog

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.valvatec.R
import com.valvatec.page.activity.MainActivity
import com.valvatec.page.launcher.pojo.ApkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shared.AppItemInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ImportDialogTest {
    /**
     * Built and set up for each test instance, so every test gets a fresh MainActivity whose
     * package manager and fragment manager the helpers share.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The same bitmap object is passed in and later compared by identity with the drawable the
     * dialog shows.
     */
    private val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)

    /**
     * Registers a package whose ApplicationInfo carries the label, APK paths and target SDK that
     * the dialog reads back; passing null for apk gives an app with no source path.
     */
    private fun installed(name: String, label: String, apk: String?) = shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        requestedPermissions = arrayOf("android.permission.CAMERA", "android.permission.INTERNET")
        applicationInfo = ApplicationInfo().apply {
            packageName = name
            nonLocalizedLabel = label
            sourceDir = apk
            publicSourceDir = apk
            targetSdkVersion = 30
        }
    })

    /**
     * Builds the dialog from an AppItemInfo and the import callback, shows it, then idles so the
     * view is created before any assertion calls requireView.
     */
    private fun show(name: String, label: String, onImport: (ApkInfo) -> Boolean) = ImportDialog()
        .setItemInfo(AppItemInfo(name, label, icon)).setFrom("app_list").setImportClick(onImport)
        .also { it.show(activity.supportFragmentManager, "import"); idle() }

    /**
     * Clicks the TextView with the given id inside the dialog and then drains the main looper.
     */
    private fun tap(dialog: ImportDialog, id: Int) {
        dialog.requireView().findViewById<TextView>(id).performClick()
        idle()
        // Also runs main-looper tasks posted with a delay of up to 600 ms, which the plain idle
        // before it leaves queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * Runs only the main-looper tasks that are due now; delayed tasks stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun showsTheAppAndHandsOverItsApkInfoStayingOpenOnFalse() {
        installed("org.notes", "Notes", "/data/app/org.notes/base.apk")
        val handed = mutableListOf<ApkInfo>()
        var accept = false
        // The callback records every ApkInfo it is given and answers with the current value of
        // accept, so the same dialog can be tried with a refusal and then an acceptance.
        val dialog = show("org.notes", "Notes") { handed += it; accept }
        val view = dialog.requireView()
        assertEquals("Notes", view.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(activity.getString(R.string.import_app_into_hidex, "Notes"), view.findViewById<TextView>(R.id.info).text.toString())
        assertEquals(icon, (view.findViewById<ImageView>(R.id.app_icon).drawable as BitmapDrawable).bitmap)
        // The dialog is not cancelable, so it only leaves through the import path.
        assertFalse(dialog.isCancelable)

        tap(dialog, R.id.dialog_import)
        val apk = handed.single()
        // The ApkInfo is assembled from the installed package: for example targetSdkVersion 30
        // comes back as targetSdk 30 and sourceDir as path.
        assertEquals(listOf("org.notes", "/data/app/org.notes/base.apk", "Notes", 30), listOf(apk.packageName, apk.path, apk.label, apk.targetSdk))
        assertEquals(listOf("android.permission.CAMERA", "android.permission.INTERNET"), apk.requestedPermissions?.toList())
        // When the callback returns false the dialog stays added.
        assertTrue("false keeps it open", dialog.isAdded)

        // The second tap runs the same callback, now returning true, and the dialog is removed.
        accept = true
        tap(dialog, R.id.dialog_import)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun anAppWithoutAnApkPathFailsWithAToastAndStaysOpen() {
        // A package with a null source path cannot yield an ApkInfo.
        installed("org.ghost", "Ghost", null)
        var handed: ApkInfo? = null
        val dialog = show("org.ghost", "Ghost") { handed = it; true }
        tap(dialog, R.id.dialog_import)
        assertNull(handed)
        // The callback is never called; instead the import_fail toast is shown and the dialog
        // stays added.
        assertEquals(activity.getString(R.string.import_fail), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isAdded)
    }
}
