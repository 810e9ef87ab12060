package base.kit.cache

import android.content.Context

/** Deletes the copies left at the top of the external cache by earlier shares. */
object ShareCacheCleaner {
    fun clearCache(context: Context) {
        context.externalCacheDir?.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }
}
