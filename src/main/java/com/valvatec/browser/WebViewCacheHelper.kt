/*
 * Keeps VaultWebView instances keyed by tab id in one process-wide LRU cache, so a tab's view can
 * be stored and taken back later.
 */
package com.valvatec.browser

import androidx.collection.LruCache
import app.common.support.logging.core.output.Logger

object WebViewCacheHelper {

    private const val TAG = "WebViewCacheHelper"

    /**
     * Without a sizeOf override, LruCache counts each entry as 1, so this limit caps the number of
     * views.
     */
    private val cache = object: LruCache<String, VaultWebView>(30*1024*1024){
        override fun entryRemoved(
            evicted: Boolean,
            key: String,
            oldValue: VaultWebView,
            newValue: VaultWebView?
        ) {
            // Only size trimming and evictAll log here. Explicit removes and replacements do not.
            if(evicted){
                Logger.log(TAG, "Evicted $key from WebView Cache")
            }
        }
    }

    fun saveView(webView: VaultWebView?, tabId: String) {
        if(webView == null){
            return
        }
        cache.put(tabId, webView)
    }

    fun takeView(tabId: String): VaultWebView? {
        val view = cache[tabId]
        // A view can be taken only once, and an unknown id returns null.
        cache.remove(tabId)
        return view
    }

    fun removeView(tabId: String){
        cache.remove(tabId)
    }

    fun clearCache(){
        cache.evictAll()
    }
}
