/*
 * Hands stored files to other apps through the system share sheet and clears the cached copies
 * this leaves behind. shareDecrypted runs the main path off the main thread: decryptForShare
 * copies the resolved file into the decrypt cache folder, then shareFile sends that copy's URI
 * through a chooser. clearCache empties the same folder, either once or on a 12-hour WorkManager
 * schedule set up by scheduleClearCache.
 */
package com.valvatec.logic

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import base.kit.cache.ShareCacheCleaner
import core.CommonEnv
import base.kit.file.FileResolver
import base.kit.file.MimeTypes
import base.kit.io.FileUtils
import app.common.support.logging.core.output.Logger
import core.Analytics
import com.pelvobex.cal.privacy.R
import com.valvatec.common.VaultPermissions
import com.valvatec.pojo.file.HiFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.TimeUnit

object ShareHelper {

    /**
     * A non-null pkg limits the send to that one app. NEW_TASK is set on both intents because
     * context need not be an Activity.
     */
    fun shareFile(context: Context, path: String, pkg: String?) {
        var intent = Intent(Intent.ACTION_SEND)
        pkg?.apply {
            intent.setPackage(pkg)
        }
        var shareFile = File(path)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        //兼容android7.0+访问文件
        var uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileProvider",
                shareFile
            )
        } else {
            Uri.fromFile(shareFile)
        }
        intent.putExtra("extra_from", "com.pelvobex.cal.privacy")
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = MimeTypes.getMimeType(path)
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun getDecryptDir(context: Context): File {
        return File(context.externalCacheDir, "decrypt")
    }

    fun getDecryptedFile(context: Context, file: HiFile): File {
        // mkdir creates only this last level. The .nomedia marker is written just once, when the
        // folder is first made.
        var cacheDir = getDecryptDir(context)
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
            //增加 .nomedia ，避免缓存文件被扫描和出现在相册中
            FileUtils.createFile(context, File(cacheDir, ".nomedia"))
        }
        // The cache path uses only the HiFile's name, so files with the same name map to one path.
        return File(cacheDir, file.getName())
    }

    fun shareDecrypted(context: Context, file: HiFile, pkg: String? = null) {
        GlobalScope.launch(Dispatchers.IO) {
            var decryptedFile = decryptForShare(file, context)
            if (decryptedFile.exists()) {
                shareFile(context, decryptedFile.path, pkg)
            }
        }
    }

    fun decryptForShare(file: HiFile, context: Context): File {
        var encFile = FileResolver.resolve(file)
        var decrypt = getDecryptedFile(context, file)
        // A cached copy is reused only if it exists and matches the source length. For example, a
        // 4,096-byte source with a 4,096-byte copy skips the copy, and any other length recopies.
        if (!decrypt.exists() || decrypt.length() != encFile.length()) {
            var time = System.currentTimeMillis()
            FileUtils.copyFile(context, encFile, decrypt)
            // Elapsed time is sent in whole seconds by Long division, so 2,500 ms reports 2.
            Analytics.report((System.currentTimeMillis() - time) / 1000, "share_copy")
        }
        return decrypt
    }

    fun scheduleClearCache(use_periodic_work: Boolean = false) {
        // By default this runs one clear now on an IO coroutine. With true, it enqueues unique
        // periodic work "clearShareCache" every 12 hours, and REPLACE swaps out any schedule
        // already under that name.
        if (!use_periodic_work) {
            GlobalScope.launch(Dispatchers.IO) {
                clearCache()
            }
        } else {
            val workRequest = PeriodicWorkRequest.Builder(ClearShareCacheTask::class.java, 12, TimeUnit.HOURS)
                .build()
            WorkManager.getInstance(CommonEnv.getContext())
                .enqueueUniquePeriodicWork(
                    "clearShareCache",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    workRequest
                )
        }
    }

    fun clearCache() {
        Logger.i("ShareHelper", "clear cache")
        val context = CommonEnv.getContext()
        val cache = getDecryptDir(context)
        if (cache.exists()) {
            // The filter spares .nomedia so the folder stays hidden from media scans.
            cache.listFiles(NoMediaFilter)
                .forEach { it.delete() }
        }
        // This second cleaner needs WRITE_EXTERNAL_STORAGE, while the decrypt folder above is
        // cleared either way.
        if (VaultPermissions.hasPermissions(CommonEnv.getContext(), arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            ShareCacheCleaner.clearCache(CommonEnv.getContext())
        }
    }

    /**
     * Reports success once clearCache returns, so WorkManager asks for no retry.
     */
    class ClearShareCacheTask(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
        override fun doWork(): Result {
            ShareHelper.clearCache()
            return Result.success()
        }
    }

    object  NoMediaFilter: FilenameFilter {
        override fun accept(dir: File?, name: String?): Boolean {
            return name != ".nomedia"
        }
    }

    /** The invite: shares a link to the app, through the chooser. */
    fun share(activity: android.app.Activity) {
        // The link is built from the running package name and formatted into invite_text. A null
        // title keeps the chooser's default.
        val link = "https://play.google.com/store/apps/details?id=${activity.packageName}"
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_text, link))
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
