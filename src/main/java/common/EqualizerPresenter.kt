/*
 * One set of audio effects on the player's audio session is kept in a lazily made singleton. bind
 * opens any effects not open yet, pushes the saved strengths, reverb and style into them, enables
 * them per the saved switch, then calls the view's setup callbacks. setView must come before bind
 * for the view to hear these calls. setEqualizerEnabled saves the switch and applies it to effects
 * already open.
 */
package common

import android.content.Context
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import com.valvatec.feature.player.base.R
import com.valvatec.feature.player.base.equalizer.EqualizerStyleAdapter
import core.CommonEnv
import lib.feature.player.core.media.control.PlayerController

/**
 * The audio effects on the player's audio session (equalizer, bass boost, virtualizer, reverb) and
 * the choices kept for them in the "equalizer" preferences: "enabled", "style_name", "slide1".."slide5",
 * "bbslider", "virslider" and "selected_reverb".
 */
class EqualizerPresenter private constructor() {
    var equalizer: Equalizer? = null
        private set
    var bassBoost: BassBoost? = null
        private set
    var virtualizer: Virtualizer? = null
        private set
    var presetReverb: PresetReverb? = null
        private set
    /**
     * Set by bind from the saved "style_name". Other code may change it.
     */
    var styleName = ""
    private var view: EqualizerContract.View? = null
    private val context: Context get() = CommonEnv.getContext()
    private val prefs get() = context.getSharedPreferences("equalizer", Context.MODE_PRIVATE)

    val isEnabled get() = prefs.getBoolean("enabled", false)

    fun setView(view: EqualizerContract.View?) {
        this.view = view
    }

    fun setEqualizerEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("enabled", enabled).apply()
        applyEnabled(enabled)
    }

    /** Opens the effects that are not open yet, applies the kept choices to them, then sets up the view. */
    fun bind() {
        // The session is read at bind time. Effects opened earlier stay on the session they were
        // created with.
        val session = PlayerController.getInstance().audioSessionId
        // Effects are opened with priority 0. One that cannot be created stays null, and the ?.
        // calls below skip it.
        equalizer = equalizer ?: open { Equalizer(0, session) }
        bassBoost = bassBoost ?: open { BassBoost(0, session) }
        virtualizer = virtualizer ?: open { Virtualizer(0, session) }
        presetReverb = presetReverb ?: open { PresetReverb(0, session) }
        val reverb = prefs.getInt("selected_reverb", 0)
        // Each setter is wrapped because an effect may throw on a value or state it refuses. One
        // failure does not stop the rest.
        runCatching { bassBoost?.setStrength(prefs.getInt("bbslider", 0).toShort()) }
        runCatching { virtualizer?.setStrength(prefs.getInt("virslider", 0).toShort()) }
        runCatching { presetReverb?.preset = reverb.toShort() }
        applyEnabled(isEnabled)
        equalizer?.let { eq ->
            val custom = context.getString(R.string.video_custom)
            // Position 0 is the custom style, so device preset i sits at position i+1. With
            // presets Normal and Rock, the list is custom, Normal, Rock.
            val names = listOf(custom) + (0 until eq.numberOfPresets).map { eq.getPresetName(it.toShort()) }
            styleName = prefs.getString("style_name", custom) ?: custom
            // A saved name that is no longer offered gives -1 and falls back to custom at 0.
            val selected = names.indexOf(styleName).coerceAtLeast(0)
            // Custom takes EqualizerPresets' values. A device preset uses its position minus one,
            // so position 2 uses preset 1.
            if (selected == 0) EqualizerPresets.applyPreset(eq, context) else eq.usePreset((selected - 1).toShort())
            view?.onEqualizerSetup(names.mapIndexed { i, name -> EqualizerStyleAdapter.StyleItem(name, i == selected) }, selected)
        }
        view?.onBassSetUp()
        view?.onVirtualizerSetUp()
        view?.onPresetReverbSetUp(reverb)
    }

    private fun applyEnabled(enabled: Boolean) {
        listOf(equalizer, bassBoost, virtualizer).forEach { effect -> runCatching { effect?.enabled = enabled } }
        // Reverb is on only when the switch is on and a reverb other than 0 is saved.
        runCatching { presetReverb?.enabled = enabled && prefs.getInt("selected_reverb", 0) != 0 }
    }

    /**
     * A RuntimeException while creating the effect turns into null. Other throwables still
     * propagate.
     */
    private fun <T : AudioEffect> open(create: () -> T): T? = try {
        create()
    } catch (e: RuntimeException) {
        null
    }

    companion object {
        /**
         * by lazy creates the single instance on the first getInstance call, with synchronised
         * initialisation.
         */
        private val presenter by lazy { EqualizerPresenter() }

        @JvmStatic
        fun getInstance() = presenter
    }
}
