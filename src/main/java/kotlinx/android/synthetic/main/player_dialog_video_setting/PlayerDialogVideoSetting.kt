/*
 * Extension properties give a Dialog showing player_dialog_video_setting its list, brightness bar,
 * night and mirror switches, decoder and timer rows and their radio buttons. Each one is looked up
 * by id in the dialog's window on every read.
 */
package kotlinx.android.synthetic.main.player_dialog_video_setting

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.player.ui.R

// The views of layout player_dialog_video_setting, as the Kotlin Android Extensions plugin made them for a Dialog.
val Dialog.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
/**
 * Dialog.findViewById finds views only once the dialog's content view is set, so read these after
 * the dialog has been created.
 */
val Dialog.pbBrightness: SeekBar get() = findViewById(R.id.pbBrightness)
val Dialog.switchNightMode: SwitchCompat get() = findViewById(R.id.switchNightMode)
val Dialog.switchMirrorMode: SwitchCompat get() = findViewById(R.id.switchMirrorMode)
val Dialog.tvMirrorMode: TextView get() = findViewById(R.id.tvMirrorMode)
val Dialog.llDecoder: LinearLayout get() = findViewById(R.id.llDecoder)
val Dialog.llTimer: LinearLayout get() = findViewById(R.id.llTimer)
val Dialog.rgDecoder: RadioGroup get() = findViewById(R.id.rgDecoder)
/**
 * Each RadioButton is typed so callers can read or set its checked state directly.
 */
val Dialog.rbHW: RadioButton get() = findViewById(R.id.rbHW)
val Dialog.rbSW: RadioButton get() = findViewById(R.id.rbSW)
val Dialog.rbTurnOff: RadioButton get() = findViewById(R.id.rbTurnOff)
val Dialog.rbMin15: RadioButton get() = findViewById(R.id.rbMin15)
val Dialog.rbMin30: RadioButton get() = findViewById(R.id.rbMin30)
val Dialog.rbMin45: RadioButton get() = findViewById(R.id.rbMin45)
val Dialog.rbMin60: RadioButton get() = findViewById(R.id.rbMin60)
val Dialog.rbCustom: RadioButton get() = findViewById(R.id.rbCustom)
