/*
 * Playlist dialog that lists the folder's videos, highlights the one playing, and lets the user
 * jump to another entry or cycle the loop mode. During setup it registers with a player presenter
 * as both view and listener. It then gets its data through the onInit, onUpdatePlayingPosition and
 * onLoopModeChange callbacks. Dismissing it unbinds and releases that presenter.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseMenuDialog
import com.valvatec.feature.player.ui.ui.adapter.VideoListAdapter
import kotlin.jvm.JvmOverloads
import common.AnalyticsEvent
import common.LayoutDirections
import z1.PlayerPresenter
import z1.PlayerView
import z1.PlaylistView
import z1.PresenterProvider
import common.ScreenUtils
import z1.VideoInfo

/**
 * 选集的弹框
 */
class VideoListDialog @JvmOverloads constructor(context: Context, fullscreen: Boolean = true, tag: String = "") : BaseMenuDialog(context, fullscreen), PlayerView, PlaylistView {
  /**
   * Reading mPresenter here creates it through the lazy delegate if initView never ran.
   */
  override fun dismiss() {
    super.dismiss()
    mPresenter.unbindView();
    mPresenter.release();
  }

  private var mAdapter: VideoListAdapter? = null
  /**
   * Last loop mode received and read by refreshLoopModeState: 0 repeats one video, 1 means no
   * loop, 2 plays in order, and any other value is shuffle.
   */
  private var loopMode = 0

  /**
   * 可以全屏播放和竖屏播放，全屏播放使用 PlayerPresenter
   */
  private val mPresenter: PlayerPresenter by lazy { if (fullScreen) PlayerPresenter.getInstance(tag) else PresenterProvider.getPresenter() }

  override fun getLayoutId(): Int = R.layout.dialog_video_list


  override fun getWidth(): Int {
    return if (isPortrait()) {
      ViewGroup.LayoutParams.MATCH_PARENT
    } else {
      if (context.resources.displayMetrics.density <= 1.5) {
        // In landscape the list takes half the screen width, plus 20dp at density 1.5 or lower;
        // for a 1280px-wide screen that is 640px plus 20dp.
        ScreenUtils.getScreenWidth(context) / 2 + ScreenUtils.dp2px(context, 20f)
      } else {
        ScreenUtils.getScreenWidth(context) / 2
      }
    }
  }

  override fun getHeight(): Int {
    return if (isPortrait()) {
      ScreenUtils.getScreenHeight(context) / 2
    } else {
      ViewGroup.LayoutParams.MATCH_PARENT
    }
  }

  override fun initEvent() {
    findViewById<ImageView>(R.id.ivBack).setOnClickListener {
      dismiss()
    }
    findViewById<TextView>(R.id.tvLoop).setOnClickListener {
      mPresenter.changeMode("playlist_mode")
    }
    // The safe call attaches this listener only if the adapter already exists when initEvent runs,
    // since mAdapter is built in onInit.
    mAdapter?.setOnItemClickListener { _, _, position ->
      if (mAdapter!!.currentPlayingPosition != position) {
        mPresenter.playAt(position)
        AnalyticsEvent.create("play_action")
          .put("act", "playlist_next")
          .put("type", "video")
          .put("from", mPresenter.getSource())
          .report()
      }
    }
  }


  override fun initView(savedInstanceState: Bundle?) {
    // Shows the presenter's current loop mode right away, so the loop button is labelled before
    // any callback arrives.
    setLoopMode(mPresenter.getLoopMode())
    mPresenter.attachView(this)
    mPresenter.addListener(this)
  }

  override fun onInit(folderName: String?, loopMode: Int, videoList: List<VideoInfo>, currentPlayingPosition: Int) {
    findViewById<TextView>(R.id.tvTitle).text = folderName
    setLoopMode(loopMode)
    // Each onInit builds a fresh adapter, replacing any earlier one along with its playing
    // position, then scrolls to the playing row.
    findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
    mAdapter = VideoListAdapter().apply {
      setNewData(videoList)
      this.currentPlayingPosition = currentPlayingPosition
    }
    findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(currentPlayingPosition)
    // With no item animator, the notifyItemChanged calls in onUpdatePlayingPosition redraw rows
    // without the default change animation.
    findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
  }

  override fun onUpdatePlayingPosition(currentPlayingPosition: Int) {
    // Only the old and new rows are rebound: moving from 3 to 5 notifies rows 3 and 5, so the
    // highlight moves without refreshing the whole list.
    val old = mAdapter?.currentPlayingPosition
    mAdapter?.currentPlayingPosition = currentPlayingPosition
    mAdapter?.notifyItemChanged(old!!)
    mAdapter?.notifyItemChanged(currentPlayingPosition)
  }

  override fun onLoopModeChange(loopMode: Int) {
    setLoopMode(loopMode)
  }

  private fun setLoopMode(loopMode: Int) {
    this.loopMode = loopMode
    refreshLoopModeState()
  }

  /**
   * 刷新播放模式
   */
  private fun refreshLoopModeState() {
    val tips: String
    val loopModeDrawable: Drawable
    when (loopMode) {
      0 -> {
        tips = context.getString(R.string.video_repeat_current)
        loopModeDrawable = context.resources.getDrawable(R.drawable.video_ic_loop_single)
      }

      1 -> {
        tips = context.getString(R.string.video_no_loop)
        loopModeDrawable = context.resources.getDrawable(R.drawable.video_ic_loop_none)
      }

      2 -> {
        tips = context.getString(R.string.video_order)
        loopModeDrawable = context.resources.getDrawable(R.drawable.video_ic_loop_order_list)
      }

      else -> {
        tips = context.getString(R.string.video_shuffle)
        loopModeDrawable = context.resources.getDrawable(R.drawable.video_ic_loop_shuffle)
      }
    }
    // setCompoundDrawables draws with the drawable's own bounds, so they are set to a 24dp square
    // first.
    loopModeDrawable.setBounds(0, 0, ScreenUtils.dp2px(context, 24f), ScreenUtils.dp2px(context, 24f))
    findViewById<TextView>(R.id.tvLoop).text = tips
    // The icon goes on the left in right-to-left layouts and on the right otherwise, so it always
    // follows the text in reading order.
    if(LayoutDirections.isRtl(context)){
      findViewById<TextView>(R.id.tvLoop).setCompoundDrawables(loopModeDrawable, null, null, null)
    }else{
      findViewById<TextView>(R.id.tvLoop).setCompoundDrawables(null, null, loopModeDrawable, null)
    }
  }
}
