package shared

/** A signed-in Google account. */
data class SignInResult(val email: String, val displayName: String? = null)
