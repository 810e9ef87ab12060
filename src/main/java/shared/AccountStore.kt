package shared

import android.content.Context
import core.CommonEnv

/** The cloud account that the user linked; once one is saved, a user exists. */
class AccountStore private constructor() {
    companion object {
        val instance = AccountStore()
    }

    private fun store() = CommonEnv.getContext().getSharedPreferences("account", Context.MODE_PRIVATE)

    fun save(result: SignInResult) {
        store().edit().putString("email", result.email).putString("name", result.displayName).apply()
    }

    fun hasAccount() = store().getString("email", null) != null
}
