package com.valvatec.feature.player.base

import android.app.Application
import common.KeepClass
import common.PlayerSdk

@KeepClass
class PlayerBaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Player SDK setup runs after the base Application setup, once per process.
        PlayerSdk.instance.init(this)
    }

}
