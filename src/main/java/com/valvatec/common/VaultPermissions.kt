/*
 * Reports whether every listed runtime permission is granted; an empty array counts as all
 * granted.
 */
package com.valvatec.common

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object VaultPermissions {
    fun hasPermissions(context: Context, permissions: Array<String>) =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}
