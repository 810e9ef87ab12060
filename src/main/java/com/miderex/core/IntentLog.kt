/*
 * Builds a log message that shows the Intent through its toString form.
 */
package com.miderex.core

import android.content.Intent

class IntentLog(private val intent: Intent) : () -> String {
    override fun invoke() = "intent: $intent"
}
