/*
 * Application that runs FeedbackApplication's start-up first and then initialises PlayerSdk with
 * itself.
 */
package com.valvatec.feature.player.base

import android.app.Application
import com.valvatec.feature.feedback.FeedbackApplication
import common.KeepClass
import common.PlayerSdk

@KeepClass
class PlayerBaseApplication : FeedbackApplication() {
    override fun onCreate() {
        super.onCreate()
        PlayerSdk.instance.init(this)
    }

}
