/*
 * Opens a new ReverbDialog for the llSpinner view on each tap. The picked reverb is applied to the
 * presenter, shown on the label and saved.
 */
package com.valvatec.feature.player.base.equalizer

import android.view.View
import android.widget.TextView

import com.valvatec.feature.player.base.R

internal class ReverbSpinnerClickListener(private val equalizerDialog: EqualizerDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        equalizerDialog.reverbDialog = ReverbDialog(
            equalizerDialog.context, equalizerDialog.findViewById(R.id.llSpinner),
            equalizerDialog.reverbNames, equalizerDialog.fullScreen
        )
        equalizerDialog.reverbDialog!!.setOnItemClickListener { position ->
            equalizerDialog.hasChanged = true
            equalizerDialog.findViewById<TextView>(R.id.tvSpinner).text = equalizerDialog.reverbNames.get(position)
            // Position 0 disables reverb, but every position, 0 included, is still set as the
            // preset number and saved as selected_reverb.
            equalizerDialog.mPresenter.presetReverb?.enabled = position != 0
            equalizerDialog.mPresenter.presetReverb?.preset = position.toShort()
            equalizerDialog.mSharedPreferences.edit()
                .putInt("selected_reverb", position)
                .apply()
        }
        equalizerDialog.reverbDialog!!.show()
    }
}
