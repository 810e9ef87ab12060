/*
 * Logs whether a replacement descriptor exists and the milliseconds since startTime, measured when
 * invoked.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

private class ReplaceEndLog(val descriptor: ParcelFileDescriptor?, val startTime: Long) {
    operator fun invoke() = "replace other end ${descriptor != null} time=${System.currentTimeMillis() - startTime}"
}
