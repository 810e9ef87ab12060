/*
 * A dialog for choosing subtitle text size with a seek bar and subtitle color from a fixed palette
 * grid. `init` reads the stored customization for `tag` before any view exists and marks the
 * matching palette entry as selected. `initView` then clamps the size to the range and positions
 * the seek bar. Each color click or seek bar move updates `curColor` or `curTextSize` and calls
 * `callback`, which sends both values to the player presenter for `tag` and to the optional
 * listener.
 */
package com.valvatec.feature.player.ui.subtitle.ui

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseChildDialog
import com.valvatec.feature.player.base.dialog.BaseDialog
import com.valvatec.feature.player.ui.model.SubtitleColor
import com.valvatec.feature.player.ui.model.SubtitleCustomization
import com.valvatec.feature.player.ui.ui.adapter.SubtitleColorAdapter

import common.AnalyticsEvent
import common.ColorResolver
import z1.PlayerPresenter
import common.ProgressDrawables
import common.ScreenUtils
import common.SubtitleDefaults
import kotlin.math.roundToInt

class SubtitleCustomizationDialog(
  context: Context,
  parentDialog: BaseDialog? = null,
  fullScreen: Boolean = true,
  var customizationListener: ((SubtitleCustomization) -> Unit)? = null,
  var tag: String
) : BaseChildDialog(context, parentDialog, fullScreen) {
  /**
   * Bounds of the selectable text size, shown as the seek bar labels and used by both progress
   * conversions.
   */
  private val maxTextSize = 50
  private val minTextSize = 15
  private var curColor = "#FFFFFF".toColorInt()
  private var curTextSize = SubtitleDefaults.FONT_SIZE
  /**
   * Palette order fixes each color's adapter position, and the analytics state is that position
   * plus one.
   */
  private val colors = mutableListOf(
    "#FFFFFF".toColorInt(),
    "#8E8E93".toColorInt(),
    "#FF3B30".toColorInt(),
    "#FF9500".toColorInt(),
    "#FFCC00".toColorInt(),
    "#4CD964".toColorInt(),
    "#5AC8FA".toColorInt(),
    "#007AFF".toColorInt(),
    "#5856D6".toColorInt()
  )
  private val subtitleColorAdapter: SubtitleColorAdapter

  init {
    val customization =
      SubtitleDefaults.customRepository.getCustomization(tag)
    curTextSize = customization.textSize
    curColor = customization.color
    // A stored color that is not in the palette leaves every entry unselected.
    subtitleColorAdapter = SubtitleColorAdapter(mutableListOf<SubtitleColor>().apply {
      for (color in colors) {
        if (color == curColor) {
          add(SubtitleColor(color, true))
        } else {
          add(SubtitleColor(color, false))
        }
      }
    })

    // Clearing every entry before marking the clicked one keeps at most one entry selected.
    subtitleColorAdapter.setOnItemClickListener { adapter, view, position ->
      subtitleColorAdapter.data.forEach {
        it.select = false
      }
      subtitleColorAdapter.data[position].select = true
      subtitleColorAdapter.notifyDataSetChanged()
      curColor = subtitleColorAdapter.data[position].color
      callback()

      // The state is 1-based, so clicking the third color reports "3".
      AnalyticsEvent.create("subtitle_action")
        .put("act", "customization")
        .put("state", (position + 1).toString())
        .report()
    }
  }

  override fun getLayoutId(): Int = R.layout.player_ui_subtitle_customization

  /**
   * Both values are sent every time, so a color change also resends the current size, and a size
   * change resends the color.
   */
  private fun callback() {
    PlayerPresenter.getInstance(tag).setSubtitleStyle(curTextSize, curColor)
    customizationListener?.invoke(SubtitleCustomization(curTextSize, curColor))
  }

  override fun initView(savedInstanceState: Bundle?) {
    val tvMax = findViewById<TextView>(R.id.tvMax)
    tvMax.text = maxTextSize.toString()
    val tvMin = findViewById<TextView>(R.id.tvMin)
    tvMin.text = minTextSize.toString()

    val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
    // With six columns, the nine colors fill one row of six and one of three.
    recyclerView.layoutManager = GridLayoutManager(context, 6)
    recyclerView.adapter = subtitleColorAdapter

    // Clamping before the seek bar is positioned keeps its progress inside 0..max for stored sizes
    // outside 15..50.
    if (curTextSize < minTextSize) {
      curTextSize = minTextSize
    } else if (curTextSize > maxTextSize) {
      curTextSize = maxTextSize
    }

    val seekBar = findViewById<SeekBar>(R.id.seekBar)
    // 0x66FFFFFF fits in Int; 0x99FFFFFF does not, so it is a Long and needs toInt().
    seekBar.progressDrawable =
      ProgressDrawables.createProgressDrawable(
        0x66FFFFFF, 0, 0x99FFFFFF.toInt(),
        0, ColorResolver.getColor(context, R.color.colorAccent), 0
      )
    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Maps progress linearly onto 15..50, rounded, so that the progress set from a size gives
        // that size back: with max 100, progress 14 gives 19.9, so 20.
        curTextSize =
          (progress / seekBar!!.max.toFloat() * (maxTextSize - minTextSize) + minTextSize).roundToInt()
        callback()
      }

      override fun onStartTrackingTouch(seekBar: SeekBar?) {
      }

      override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // The size is reported once, when the drag ends, not at each progress step.
        AnalyticsEvent.create("subtitle_action")
          .put("act", "customization")
          .put("state", curTextSize.toString())
          .report()
      }
    })
    // The inverse of the mapping above, truncated; setting it here runs `onProgressChanged` when
    // the value changes, so `callback` can fire as the dialog opens. Size 20 with max 100 gives
    // 14.28, so progress 14.
    seekBar.progress =
      (((curTextSize - minTextSize) / (maxTextSize - minTextSize).toFloat()) * seekBar.max).toInt()

    findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
  }

  /**
   * Portrait uses half the screen height, landscape half the width; the other side matches the
   * parent.
   */
  override fun getWidth(): Int = if (isPortrait()) ViewGroup.LayoutParams.MATCH_PARENT else ScreenUtils.getScreenWidth(context) / 2

  override fun getHeight(): Int = if (isPortrait()) ScreenUtils.getScreenHeight(context) / 2 else ViewGroup.LayoutParams.MATCH_PARENT
}
