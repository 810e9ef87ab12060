/*
 * Builds the handleConnection message from the string form of the socket ParcelFileDescriptor.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

class SockfdLog(private val descriptor: ParcelFileDescriptor) : () -> String {
    override fun invoke() = "handleConnection sockfd is: $descriptor"
}
