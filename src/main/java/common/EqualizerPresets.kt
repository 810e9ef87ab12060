package common

import android.content.Context
import android.media.audiofx.Equalizer

/** The custom equalizer style: the band levels kept in the "equalizer" preferences. */
object EqualizerPresets {
    /** Sets bands 0 to 4 to slide1..slide5 (millibels; flat where none is kept). */
    fun applyPreset(equalizer: Equalizer, context: Context) {
        val prefs = context.getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        for (band in 0 until minOf(5, equalizer.numberOfBands.toInt())) {
            equalizer.setBandLevel(band.toShort(), prefs.getInt("slide${band + 1}", 0).toShort())
        }
    }
}
