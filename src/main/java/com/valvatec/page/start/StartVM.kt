package com.valvatec.page.start

import android.content.Context
import com.valvatec.common.ui.TaskVM
import core.AppSettings
import shared.AccountStore

/**
 * The first-run guides' view model. [initGuide] decides where a guide goes on: to the password page
 * when a user exists (an account is linked), to the disguise guide while it has not been shown, else
 * to the main page. The guide's screen hears the decision under [EVENT_NEXT].
 */
open class StartVM(context: Context) : TaskVM(context) {

    companion object {
        const val EVENT_NEXT = "event_guide_next"
        const val NEXT_PASSWORD = 1
        const val NEXT_DISGUISE_GUIDE = 2
        const val NEXT_MAIN = 3
    }

    fun initGuide() {
        fireEvent(
            EVENT_NEXT, when {
                AccountStore.instance.hasAccount() -> NEXT_PASSWORD
                !AppSettings.disguiseGuideShown -> NEXT_DISGUISE_GUIDE
                else -> NEXT_MAIN
            }
        )
    }
}
