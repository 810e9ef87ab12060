/*
 * Gates application start-up: onCreate runs Checker.ensureAllowed before CommonEnv.init, and
 * ensureAllowed throws unless debug mode is on, the level already passed, the build is not
 * debuggable, or a content provider lists this package at the required level or higher. Levels
 * that pass are cached in the companion, so later calls for that level skip the provider query.
 */
package com.pelvobex.security

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.util.Log
import android.util.SparseBooleanArray
import common.AppInfo
import common.KeepClass
import core.CommonEnv

@KeepClass
open class CheckApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first, so a refused device throws here and CommonEnv is never initialised.
        Checker.ensureAllowed(applicationContext)
        CommonEnv.init(this)
    }

    companion object Checker {
        /**
         * Levels that already passed, keyed by level and shared process-wide through the
         * companion.
         */
        private val passedLevels = SparseBooleanArray()
        private var debugMode: Boolean = false
        private fun loadAppInfos(context: Context): List<AppInfo> {
            val uri = Uri.parse("content://com.android.demo.provider/app_info")
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            return mutableListOf<AppInfo>().also {
                if (cursor?.moveToFirst() == true) do {
                    val app = AppInfo.fromCursor(cursor).also { info -> logMessage(info.toString()) }
                    it.add(app)
                } while (cursor.moveToNext())
            }
        }

        private fun isDebuggable(context: Context): Boolean {
            return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }

        private fun logMessage(message: String) {
            Log.e("CheckApp", message)
        }

        fun verifyLevel(context: Context, level: Int): Boolean {
            // Takes the first provider row whose package name equals this app's; no such row, or a
            // level below the requested one, yields false.
            val app = loadAppInfos(context).find { it.packageName == context.packageName }
            logMessage("check level=$level find $app")
            return app != null && app.level >= level
        }

        fun ensureAllowed(context: Context, forceDebug: Boolean = true, level: Int = 0) {
            // Short-circuits left to right, so the provider is queried only when the cheaper
            // checks fail; with forceDebug true a non-debuggable build passes without a query. A
            // false result throws IllegalStateException.
            check(
                debugMode
                        || passedLevels[level]
                        || (forceDebug && !isDebuggable(context))
                        || verifyLevel(context, level)
            ) { "not allow running on this devices, contact tester please!" }
            passedLevels.put(level, true)
        }

        fun enableDebugMode() {
            debugMode = true
        }
    }
}
