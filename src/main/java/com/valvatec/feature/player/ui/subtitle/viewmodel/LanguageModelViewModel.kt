package com.valvatec.feature.player.ui.subtitle.viewmodel

import android.content.Context

/** Subtitle translation's "new" mark: shown until the user has opened translation once. */
class LanguageModelViewModel {
    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("player", Context.MODE_PRIVATE)

        fun markTranslateRead(context: Context) = prefs(context).edit().putBoolean("translate_read", true).apply()

        fun showNewTranslate(context: Context, sessionTag: String) = !prefs(context).getBoolean("translate_read", false)
    }
}
