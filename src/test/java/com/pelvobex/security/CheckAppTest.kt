/*
 * Checks the CheckApp gate, which stops a debuggable install unless a tester content provider
 * lists the package. The gate keeps a static SparseBooleanArray of passed levels, which the
 * @Before method clears by reflection. A release build passes app start-up, while a debuggable one
 * throws IllegalStateException. The in-file TesterProvider, registered under
 * com.android.demo.provider, supplies rows of package name and level.
 */
package com.pelvobex.security

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.database.MatrixCursor
import android.net.Uri
import android.util.SparseBooleanArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckAppTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun forgetPassedLevels() {
        // Each test is a fresh process as far as the gate is concerned.
        CheckApp::class.java.getDeclaredField("passedLevels").apply { isAccessible = true }
            .let { (it.get(null) as SparseBooleanArray).clear() }
    }

    @Test
    fun debuggableInstallWithoutTesterProviderFailsAtStartUpAndReleasePasses() {
        // Setting FLAG_DEBUGGABLE on the application's info is enough for onCreate to run the gate
        // and refuse.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val e = assertThrows(IllegalStateException::class.java) { app.onCreate() }
        assertEquals("not allow running on this devices, contact tester please!", e.message)

        // Clearing the flag again lets the same onCreate return normally.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        app.onCreate()
    }

    @Test
    fun testerProviderMustListThisPackageAtTheRequestedLevel() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Registers the provider under the authority that ensureAllowed queries.
        Robolectric.setupContentProvider(TesterProvider::class.java, "com.android.demo.provider")
        // The package is listed at level 0 only, which does not satisfy level 1. With its row
        // removed, even level 0 is refused.
        TesterProvider.rows = listOf("other.app" to 5, app.packageName to 0)
        assertThrows(IllegalStateException::class.java) { CheckApp.ensureAllowed(app, level = 1) }
        TesterProvider.rows = listOf("other.app" to 5)
        assertThrows(IllegalStateException::class.java) { CheckApp.ensureAllowed(app, level = 0) }
    }

    /**
     * Query returns the companion's rows as a two-column cursor; every other operation does
     * nothing.
     */
    class TesterProvider : ContentProvider() {
        companion object { var rows = listOf<Pair<String, Int>>() }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("packageName", "level")).apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
