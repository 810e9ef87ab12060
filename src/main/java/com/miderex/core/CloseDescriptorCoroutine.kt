/*
 * Closes a descriptor that may be null, returning null when there was none and Unit otherwise.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

internal suspend fun ParcelFileDescriptor?.closeDescriptor(): Unit? {
    return this?.close()
}
