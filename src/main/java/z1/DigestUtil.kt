package z1

import java.security.MessageDigest

object DigestUtil {
    // SHA-256 of the text, as 64 lowercase hex digits.
    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
