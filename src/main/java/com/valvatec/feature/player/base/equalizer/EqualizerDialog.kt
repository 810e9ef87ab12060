/*
 * Shows an audio-effects panel acting on effect objects held by the shared EqualizerPresenter: an
 * on/off switch, band sliders, named equalizer styles, bass-boost and virtualizer sliders, and a
 * reverb picker. initView registers the dialog as the presenter's view and binds it. The setup
 * callbacks (onEqualizerSetup and the like) then fill each control from the "equalizer"
 * SharedPreferences file and attach listeners. Dragging a slider changes the effect live, while
 * releasing it or picking an item persists the value and sets hasChanged. On dismiss, hasChanged
 * produces one analytics report and is reset; dismiss and window detach both clear the presenter's
 * view.
 */
package com.valvatec.feature.player.base.equalizer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvatec.feature.player.base.R
import com.valvatec.feature.player.base.dialog.BaseChildDialog
import com.valvatec.feature.player.base.dialog.BaseDialog
import com.valvatec.feature.player.base.widget.VideoCatchGridLayout
import com.valvatec.feature.player.base.widget.VideoCatchLinearLayout

import common.AnalyticsEvent
import common.ColorResolver
import core.Analytics
import common.EqualizerContract
import common.EqualizerPresenter
import common.EqualizerPresets
import common.LayoutDirections
import common.ProgressDrawables
import common.ScreenUtils

/**
 * Serves as the presenter's view and as the change listener for every band slider in
 * EqualizerAdapter; within this class videoToAudio is read only by analyticsFrom.
 */
class EqualizerDialog(
    context: Context,
    dialog: BaseDialog? = null,
    fullScreen: Boolean = true,
    var videoToAudio: Boolean = false,
) :
    BaseChildDialog(context, dialog, fullScreen), EqualizerAdapter.SeekBarAdapterChangeListener,
    EqualizerContract.View {

    internal lateinit var mEqualizerStyleAdapter: EqualizerStyleAdapter

    private lateinit var mEqualizerAdapter: EqualizerAdapter
    /**
     * Backing list of the style adapter; selection flags are changed in place on these items and
     * the adapter is then notified.
     */
    private var mEqualizerStyles: List<EqualizerStyleAdapter.StyleItem> = ArrayList<EqualizerStyleAdapter.StyleItem>()
    /**
     * An index into this array is also the reverb preset number applied through the presenter.
     */
    internal val reverbNames: Array<String> = context.resources.getStringArray(R.array.player_reverb)
    internal var reverbDialog: ReverbDialog? = null
    /**
     * Set by any persisted change (slider release, style or reverb pick) and cleared in dismiss
     * after reporting, so one session reports once.
     */
    internal var hasChanged = false
    /**
     * Offset between 0-based slider progress and real band levels; if bandLevelRange were [-1500,
     * 1500], progress 1500 would mean level 0.
     */
    private var minEQLevel: Short = 0
    private var bands: Short = 0
    /**
     * Holds virslider, bbslider, style_name, slide1 to slide5 and selected_reverb across dialog
     * instances.
     */
    internal val mSharedPreferences: SharedPreferences = context.getSharedPreferences("equalizer", Context.MODE_PRIVATE)
    /**
     * One instance from getInstance, so its effects and view reference outlive this dialog until
     * setView(null).
     */
    internal var mPresenter: EqualizerPresenter = EqualizerPresenter.getInstance()

    /**
     * Full screen with videoToAudio gives "audio_play", full screen without it gives "video_play",
     * and otherwise "music_play".
     */
    private val analyticsFrom: String
        get() = if (fullScreen) if (videoToAudio) "audio_play" else "video_play" else "music_play"

    override fun getLayoutId(): Int {
        return R.layout.dialog_equalizer
    }

    /**
     * Landscape takes half the screen width, plus 20 dp on screens with density at or below 1.5; a
     * 1280 px wide screen gives 640 px plus that margin.
     */
    override fun getWidth(): Int {
        if (isPortrait()) {
            return ViewGroup.LayoutParams.MATCH_PARENT
        }

        return if (context.resources.displayMetrics.density <= 1.5) ScreenUtils.getScreenWidth(
            context
        ) / 2 + ScreenUtils.dp2px(context, 20f) else ScreenUtils.getScreenWidth(context) / 2
    }

    override fun getHeight(): Int {
        return if (isPortrait()) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun initEvent() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        // State "1" means switched on and "2" switched off; dismiss reports "3" for a changed
        // session.
        findViewById<SwitchCompat>(R.id.switchEqualizer).setOnCheckedChangeListener { _, isChecked ->
            mPresenter.setEqualizerEnabled(isChecked)
            val state: String
            if (isChecked) {
                findViewById<TextView>(R.id.tvSwitch).text = context.getString(R.string.video_on)
                state = "1"
            } else {
                findViewById<TextView>(R.id.tvSwitch).text = context.getString(R.string.video_off)
                state = "2"
            }
            AnalyticsEvent.create("play_action")
                .put("type", "video")
                .put("from", analyticsFrom)
                .put("act", "equalizer")
                .put("state", state)
                .report()
            setDisableViewStatus(isChecked)
        }
    }

    /**
     * The view is registered before bind, then the switch, its label and the panel dimming all
     * follow isEnabled.
     */
    override fun initView(savedInstanceState: Bundle?) {
        mPresenter.setView(this)
        mPresenter.bind()
        findViewById<SwitchCompat>(R.id.switchEqualizer).isChecked = mPresenter.isEnabled
        setDisableViewStatus(mPresenter.isEnabled)
        findViewById<TextView>(R.id.tvSwitch).text = if (mPresenter.isEnabled) context.getString(
            R.string.video_on
        ) else context.getString(R.string.video_off)

        // In landscape the effect sliders and labels get small start/end margins, mirrored for
        // right-to-left layouts; reassigning layoutParams makes the edited margins take effect.
        if (!isPortrait()) {
            run {
                val seekBar = findViewById<AppCompatSeekBar>(R.id.seekBarBassBooster)
                val params = seekBar.layoutParams as ViewGroup.MarginLayoutParams
                params.let {
                    if (LayoutDirections.isRtl(context)) it.leftMargin =
                        ScreenUtils.dp2px(context, 2f)
                    else it.rightMargin = ScreenUtils.dp2px(context, 2f)
                    seekBar.layoutParams = it
                }
            }
            run {
                val textView = findViewById<TextView>(R.id.tvBassBooster)
                val params = textView.layoutParams as ViewGroup.MarginLayoutParams
                params.let {
                    if (LayoutDirections.isRtl(context)) it.rightMargin =
                        ScreenUtils.dp2px(context, 12f)
                    else it.leftMargin = ScreenUtils.dp2px(context, 12f)
                    textView.layoutParams = it
                }
            }
            run {
                val seekBar = findViewById<AppCompatSeekBar>(R.id.seekVirtualizer)
                val params = seekBar.layoutParams as ViewGroup.MarginLayoutParams
                params.let {
                    if (LayoutDirections.isRtl(context)) it.leftMargin =
                        ScreenUtils.dp2px(context, 2f)
                    else it.rightMargin = ScreenUtils.dp2px(context, 2f)
                    seekBar.layoutParams = it
                }
            }
            run {
                val textView = findViewById<TextView>(R.id.tvVirtualizer)
                val params = textView.layoutParams as ViewGroup.MarginLayoutParams
                params.let {
                    if (LayoutDirections.isRtl(context)) it.rightMargin =
                        ScreenUtils.dp2px(context, 12f)
                    else it.leftMargin = ScreenUtils.dp2px(context, 12f)
                    textView.layoutParams = it
                }
            }
        }

        // Both effect sliders get an identical drawable from ProgressDrawables, built from a fixed
        // colour and the theme accent.
        findViewById<AppCompatSeekBar>(R.id.seekBarBassBooster).progressDrawable = ProgressDrawables.createProgressDrawable(
            Color.parseColor("#DDDDDD"),
            0,
            0,
            0,
            ColorResolver.getColor(context, R.color.colorAccent),
            0
        )
        findViewById<AppCompatSeekBar>(R.id.seekVirtualizer).progressDrawable = ProgressDrawables.createProgressDrawable(
            Color.parseColor("#DDDDDD"),
            0,
            0,
            0,
            ColorResolver.getColor(context, R.color.colorAccent),
            0
        )
    }

    override fun onVirtualizerSetUp() {
        val seekBarVirtualizer = findViewById<AppCompatSeekBar>(R.id.seekVirtualizer)
        seekBarVirtualizer.max = 1000
        // Progress is restored before the listener is attached, so this assignment does not reach
        // the listener.
        seekBarVirtualizer.progress = mSharedPreferences.getInt("virslider", 0)
        //设置SeekBar变化的监听器
        seekBarVirtualizer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Pushes strength on every change, only when the virtualizer exists and reports
            // strengthSupported; exceptions from the effect are ignored so dragging never crashes.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                try {
                    val virtualizer = mPresenter.virtualizer
                    if (virtualizer != null && virtualizer.strengthSupported) {
						mPresenter.virtualizer?.setStrength(progress.toShort())
                    }
                } catch (ignore: Exception) {
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // The value is persisted only on release, not on each intermediate progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                hasChanged = true
                mSharedPreferences.edit().putInt("virslider", seekBar.progress).apply()
            }
        })
    }

    override fun onBassSetUp() {
        val seekBarBass = findViewById<AppCompatSeekBar>(R.id.seekBarBassBooster)
        seekBarBass.max = 1000
        val seekBarBassProgress = mSharedPreferences.getInt("bbslider", 0)
        seekBarBass.progress = seekBarBassProgress
        // Because the listener is attached afterwards, the stored strength is applied to the bass
        // boost directly here.
        mPresenter.bassBoost?.setStrength(seekBarBassProgress.toShort())
        //设置SeekBar变化的监听器
        seekBarBass.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                try {
                    mPresenter.bassBoost?.setStrength(progress.toShort())
                } catch (ignore: Exception) {
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mSharedPreferences.edit()
                    .putInt("bbslider", seekBar.progress)
                    .apply()
                hasChanged = true
            }
        })
    }

    override fun onEqualizerSetup(equalizerStyles: List<EqualizerStyleAdapter.StyleItem>, selectedPosition: Int) {
        mEqualizerStyles = equalizerStyles
        mEqualizerAdapter = EqualizerAdapter()
        findViewById<RecyclerView>(R.id.rvEqualizer).adapter = mEqualizerAdapter
        // Assumes the equalizer exists; the slider range is max minus min, for example 3000 for a
        // range of [-1500, 1500].
        minEQLevel = mPresenter.equalizer!!.bandLevelRange[0]
        val maxEQLevel = mPresenter.equalizer!!.bandLevelRange[1]
        mEqualizerAdapter.setMaxProgress((maxEQLevel - minEQLevel).toInt())
        val manager = VideoCatchLinearLayout(context)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.rvStyle).run {
            layoutManager = manager
            mEqualizerStyleAdapter = EqualizerStyleAdapter()
            adapter = mEqualizerStyleAdapter
        }
        // Scrolls the stored selection to the list start before any style data is set.
        manager.scrollToPositionWithOffset(selectedPosition, 0)
        refreshEqualizer()
        mEqualizerStyleAdapter.setNewData(mEqualizerStyles)
        // Marks only the clicked style as selected and saves its name under style_name before
        // applying it.
        mEqualizerStyleAdapter.setOnItemClickListener { _, _, position ->
            hasChanged = true
            for (i in mEqualizerStyles.indices) {
                if (i != position) mEqualizerStyles[i].isSelected = false
            }
            mEqualizerStyles[position].isSelected = true
            mPresenter.styleName = mEqualizerStyles[position].name
            mSharedPreferences.edit()
                .putString("style_name", mEqualizerStyles[position].name)
                .apply()
            // Position 0 applies the EqualizerPresets settings; any other position maps to the
            // equalizer's built-in preset one lower, so position 3 uses preset 2.
            if (position == 0) {
                mPresenter.equalizer?.let {
                    EqualizerPresets.applyPreset(
                        it,
                        context
                    )
                }
            } else {
                mPresenter.equalizer?.usePreset((position - 1).toShort())
            }
            mEqualizerStyleAdapter.notifyDataSetChanged()
            // Re-reads band levels so the sliders show the levels just applied.
            refreshEqualizer()
        }
        // The band-slider listener is attached only after the first refresh has filled the
        // adapter.
        mEqualizerAdapter.setSeekBarAdapterChangeListener(this)
    }

    /**
     * selectedPosition must be a valid index into reverbNames.
     */
    override fun onPresetReverbSetUp(selectedPosition: Int) {
        findViewById<TextView>(R.id.tvSpinner).text = reverbNames.get(selectedPosition)
        findViewById<LinearLayout>(R.id.llSpinner).setOnClickListener(ReverbSpinnerClickListener(this@EqualizerDialog))
    }

    override fun onStartTrackingTouch(position: Int, seekBar: SeekBar?) {

    }

    /**
     * Applies each band level live while dragging; position is the band index and progress is
     * shifted by minEQLevel.
     */
    override fun onProgressChanged(position: Int, seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        try {
            mPresenter.equalizer?.setBandLevel(
                position.toShort(),
                (progress + minEQLevel).toShort()
            )
        } catch (ignore: Exception) {
        }

    }

    /**
     * Moving any band turns the current style into the custom one; the style list scrolls back to
     * its first item, the same position whose click applies EqualizerPresets.
     */
    override fun onStopTrackingTouch(position: Int, seekBar: SeekBar?) {
        hasChanged = true
        if (mPresenter.styleName != context.getString(R.string.video_custom)) {
            mPresenter.styleName = context.getString(R.string.video_custom)
            mSharedPreferences.edit()
                .putString("style_name", context.getString(R.string.video_custom))
                .apply()
            for (a in mEqualizerStyles) {
                a.isSelected = a.name == mPresenter.styleName
            }
            mEqualizerStyleAdapter.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.rvStyle).scrollToPosition(0)
        }
        // Converts back to a real level, so progress 1200 with minEQLevel -1500 stores -300.
        val progress = seekBar!!.progress + minEQLevel

        try {
            mPresenter.equalizer?.setBandLevel(position.toShort(), progress.toShort())
        } catch (ignore: Exception) {
        }

        // Only bands 0 to 4 are saved, as slide1 to slide5; higher bands are applied but not
        // stored.
        if (position == 0) {
            mSharedPreferences.edit()
                .putInt("slide1", progress)
                .apply()
        } else if (position == 1) {
            mSharedPreferences.edit()
                .putInt("slide2", progress)
                .apply()
        } else if (position == 2) {
            mSharedPreferences.edit()
                .putInt("slide3", progress)
                .apply()
        } else if (position == 3) {
            mSharedPreferences.edit()
                .putInt("slide4", progress)
                .apply()
        } else if (position == 4) {
            mSharedPreferences.edit()
                .putInt("slide5", progress)
                .apply()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mPresenter.setView(null)
    }

    /**
     * Does nothing without an equalizer; otherwise it builds one label and progress pair per band
     * and resets the grid.
     */
    private fun refreshEqualizer() {
        if (mPresenter.equalizer == null) return
        bands = mPresenter.equalizer!!.numberOfBands
        val infoList = ArrayList<Pair<String, Int>>()

        for (i in 0 until bands) {
            // getCenterFreq returns milliHertz, so 60000 becomes "60Hz"; level minus minEQLevel
            // turns it back into slider progress.
            infoList.add(
                Pair(
                    (mPresenter.equalizer!!.getCenterFreq(i.toShort()) / 1000).toString() + "Hz",
                    mPresenter.equalizer!!.getBandLevel(i.toShort()) - minEQLevel
                )
            )
        }
        // The band count is passed to VideoCatchGridLayout, one entry per band.
        findViewById<RecyclerView>(R.id.rvEqualizer).layoutManager = VideoCatchGridLayout(context, infoList.size)
        mEqualizerAdapter.setNewData(infoList)
    }

    /**
     * Clearing hasChanged after the report keeps a repeated dismiss from sending a second one.
     */
    override fun dismiss() {
        super.dismiss()
        mPresenter.setView(null)
        if (hasChanged) {
            Analytics.record("equalizer_count")
            AnalyticsEvent.create("play_action")
                .put("type", "video")
                .put("from", analyticsFrom)
                .put("act", "equalizer")
                .put("state", "3")
                .report()
            hasChanged = false
        }
    }

    /**
     * The disabled state dims the panel to 20% opacity and shows disableView; enabling restores
     * full opacity and removes it.
     */
    private fun setDisableViewStatus(isChecked: Boolean) {
        if (!isChecked) {
            findViewById<ConstraintLayout>(R.id.clPanel).alpha = 0.2f
            findViewById<View>(R.id.disableView).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.clPanel).alpha = 1.0f
            findViewById<View>(R.id.disableView).visibility = View.GONE
        }
    }

    /**
     * Does nothing if the reverb picker was never opened.
     */
    fun hideChildDialog() {
        reverbDialog?.hide()
    }

}
