// Stand-in for the native library behind com.miderex.ss.Er: payload crypto and the APK signature
// check. encode and decode use the JDK's AES with a key made from the given one; repp never
// answers "signature ok" (1), so Coder.checkSignatureOrThrow keeps refusing.
package com.miderex.ss

import android.content.Context
import android.content.pm.PackageInfo
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Er {
    private const val HEAD = "v1:"

    fun repp(context: Context, packageInfo: PackageInfo?, assetManager: Any): Int = 0

    // Base64 of a random IV and the AES/CBC cipher text, after a version head when asked.
    fun encode(context: Context?, packageInfo: PackageInfo?, data: String?, key: String?, withHead: Boolean): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal((data ?: "").toByteArray())
        return (if (withHead) HEAD else "") + Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    // Null when the data is not something that encode made with this key.
    fun decode(context: Context?, packageInfo: PackageInfo?, data: String?, key: String?): String? = try {
        val bytes = Base64.decode(data!!.removePrefix(HEAD), Base64.NO_WRAP)
        String(cipher(Cipher.DECRYPT_MODE, key, bytes.copyOf(16)).doFinal(bytes, 16, bytes.size - 16))
    } catch (e: Exception) {
        null
    }

    private fun cipher(mode: Int, key: String?, iv: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        val secret = MessageDigest.getInstance("SHA-256").digest((key ?: "").toByteArray()).copyOf(16)
        init(mode, SecretKeySpec(secret, "AES"), IvParameterSpec(iv))
    }
}
