package com.valvatec.feature.player.base.equalizer

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.valvatec.feature.player.base.R

/**
 * Opens the reverb chooser anchored to llSpinner. A new ReverbDialog is built on every click.
 */
internal class ReverbSpinnerClickListener(private val equalizerDialog: EqualizerDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        val context = equalizerDialog.context
        val llSpinner = equalizerDialog.findViewById<LinearLayout>(R.id.llSpinner)
        val reverbNames = equalizerDialog.reverbNames
        val fullScreen = equalizerDialog.fullScreen
        equalizerDialog.reverbDialog = ReverbDialog(context, llSpinner, reverbNames, fullScreen)
        equalizerDialog.reverbDialog!!.setOnItemClickListener { position ->
            equalizerDialog.hasChanged = true
            equalizerDialog.findViewById<TextView>(R.id.tvSpinner).text = equalizerDialog.reverbNames.get(position)
            // Position 0 turns reverb off. Any other position enables it, and the position is
            // passed to the effect as its preset number.
            equalizerDialog.mPresenter.presetReverb?.enabled = position != 0.toShort().toInt()
            equalizerDialog.mPresenter.presetReverb?.preset = position.toShort()
            equalizerDialog.mSharedPreferences.edit()
                .putInt("selected_reverb", position)
                .apply()
        }
        equalizerDialog.reverbDialog!!.show()
    }
}
