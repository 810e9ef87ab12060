/*
 * Hosts one PlayerView and forwards each lifecycle callback it overrides to that view, which does
 * the player work while the activity handles theme, language and window setup. onCreate must set
 * the theme before setContentView, and passes the "ui_params" extra to the view before calling
 * onActivityCreate. A back press goes to the view first; only if the view declines is an EventBus
 * event posted and the default back handling run.
 */
package com.valvatec.feature.player.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import com.player.ui.R
import com.valvatec.feature.player.ui.publish.PlayerView
import lib.feature.player.core.base.util.LanguageManager
import lib.feature.player.core.base.util.ToolkitAction
import lib.feature.player.core.media.model.PlayerUiParams
import base.event.bus.EventBus

class PlayerActivity : Activity() {
    override fun attachBaseContext(newBase: Context?) {
        // Runs before super.attachBaseContext, so any language change it makes to newBase is in
        // place before the activity's resources are first used.
        LanguageManager.applyLanguage(newBase)
        super.attachBaseContext(newBase)
    }

    override fun onBackPressed() {
        val playerView = findViewById<PlayerView>(R.id.activityPlayerView)
        // A false result means the view did not consume the press. Listeners then receive
        // "player_activity_back" before the activity's own back handling runs.
        if (!playerView.handleBackPressed()) {
            EventBus.getDefault().post("player_activity_back")
            try {
                super.onBackPressed()
            } catch (ignore : Exception) {
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        LanguageManager.applyLanguage(this)
        // Passes resources.configuration instead of newConfig, so super sees the configuration as
        // it is after applyLanguage.
        super.onConfigurationChanged(resources.configuration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 26 gets the non-translucent theme
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Every version except API 26 gets the translucent theme. The theme is set before
            // setContentView so the inflated layout uses it.
            setTheme(R.style.TranslucentPlayerAcitivityFullscreen)
        } else {
            setTheme(R.style.PlayerAcitivityFullscreen)
        }
        setContentView(R.layout.player_activity)
        // Skipped only on API 21.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            ToolkitAction.setWindowDisplayMode(this, 0.0f)
        }
        // The nullable cast lets a missing extra pass null; an extra of another type would throw
        // ClassCastException.
        findViewById<PlayerView>(R.id.activityPlayerView).setData(intent.getSerializableExtra("ui_params") as PlayerUiParams?)
        findViewById<PlayerView>(R.id.activityPlayerView).onActivityCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<PlayerView>(R.id.activityPlayerView).onActivityDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Throws if the intent is null. When "not_recreate" is true, the view is not told about
        // the new intent.
        if (intent!!.getBooleanExtra("not_recreate", false)) {
            return
        }
        findViewById<PlayerView>(R.id.activityPlayerView).onActivityNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        findViewById<PlayerView>(R.id.activityPlayerView).onActivityPause()
    }

    override fun onRestart() {
        super.onRestart()
        findViewById<PlayerView>(R.id.activityPlayerView).onActivityRestart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<PlayerView>(R.id.activityPlayerView).onActivityResume()
    }

    override fun onStart() {
        super.onStart()
        findViewById<PlayerView>(R.id.activityPlayerView).onActivityStart()
    }

    override fun onStop() {
        super.onStop()
        findViewById<PlayerView>(R.id.activityPlayerView).onActivityStop()
    }
}
