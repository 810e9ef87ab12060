package com.valvatec.page.launcher.pojo

/** An app to import: its package, the APK's path, label, target SDK and requested permissions. */
class ApkInfo(
    val packageName: String,
    val path: String,
    val label: String,
    val fromFile: Boolean,
    val targetSdk: Int,
    val requestedPermissions: Array<String>?,
)
