package shared

import com.valvatec.cloud_core.AuthException

/** Hears how a sign-in ends. */
interface AuthCallback<T> {
    fun onSignIn(result: T)

    fun onFailure(ex: AuthException)

    fun onSignOut()
}
