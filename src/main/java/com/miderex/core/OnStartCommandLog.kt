/*
 * Builds an onStartCommand log message with the intent's action and the id of the thread that
 * builds it.
 */
package com.miderex.core

import android.content.Intent

class OnStartCommandLog(private val intent: Intent?) : () -> String {
    override fun invoke(): String {
        // The thread id is read when the message is built, not when the object is made, and a null
        // intent appends null.
        return StringBuilder().append("onStartCommand ")
            .append(intent?.action)
            .append(" on thread=")
            .append(Thread.currentThread().id)
            .toString()
    }
}
