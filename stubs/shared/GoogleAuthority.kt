package shared

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.valvatec.cloud_core.AuthException

/**
 * Stand-in for Google sign-in (play-services-auth), which isn't here. attach() ends the sign-in, as
 * the real one does later, with the account a test gave in [resultForTest]; with none it fails.
 */
class GoogleAuthority {
    companion object {
        var resultForTest: SignInResult? = null
    }

    private val callbacks = mutableListOf<AuthCallback<SignInResult>>()

    fun addCallback(callback: AuthCallback<SignInResult>) {
        callbacks += callback
    }

    @Suppress("UNUSED_PARAMETER")
    fun attach(fragment: Fragment) {
        val result = resultForTest
        Handler(Looper.getMainLooper()).post {
            callbacks.forEach {
                if (result != null) it.onSignIn(result) else it.onFailure(AuthException("Google sign-in is not available"))
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
