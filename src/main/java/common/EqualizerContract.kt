package common

import com.valvatec.feature.player.base.equalizer.EqualizerStyleAdapter

interface EqualizerContract {
    /** The equalizer panel, set up by [EqualizerPresenter.bind] once its effects are ready. */
    interface View {
        fun onVirtualizerSetUp()
        fun onBassSetUp()
        fun onEqualizerSetup(equalizerStyles: List<EqualizerStyleAdapter.StyleItem>, selectedPosition: Int)
        fun onPresetReverbSetUp(selectedPosition: Int)
    }
}
