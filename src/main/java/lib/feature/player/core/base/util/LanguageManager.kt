package lib.feature.player.core.base.util

import android.content.Context
import java.util.Locale

object LanguageManager {
    /** Puts the app's language (the process's default locale) into the context's resources, in place. */
    @Suppress("DEPRECATION")
    fun applyLanguage(context: Context?) {
        val resources = context?.resources ?: return
        val configuration = resources.configuration
        if (configuration.locales[0] == Locale.getDefault()) return
        configuration.setLocale(Locale.getDefault())
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
