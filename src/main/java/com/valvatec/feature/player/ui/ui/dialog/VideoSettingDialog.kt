/*
 * Builds the player's settings menu: a grid of action tiles plus brightness, night mode, mirror,
 * decoder and sleep-timer controls, all driven through a PlayerPresenter looked up by tag. setTag
 * must run before the dialog is shown, because show, initView and every click handler read the
 * lateinit presenter. initView creates the adapter, copies the pending favorite, audio-track,
 * loop-mode and player-type values into it, then calls initSettingItem to build the tile list and
 * wire the panels. onUpdateSettingInfo calls that same method again to rebuild the list. Tile taps
 * go either to the presenter or to the VideoSettingListener, usually after the tapped view is
 * given an action id. Presenter callbacks update favorite, loop mode and core type, and each one
 * refreshes the whole grid.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseMenuDialog
import com.valvatec.feature.player.base.equalizer.EqualizerDialog
import com.valvatec.feature.player.base.sleep.SleepCustomDialog
import com.valvatec.feature.player.ui.ui.adapter.VideoSettingAdapter
import common.AnalyticsEvent
import common.BrightnessHelper
import common.CastManager
import common.ColorResolver
import common.DecoderSettings
import common.PlayerFeatureConfig
import common.PlayerUiCallback
import common.ProgressDrawables
import common.ScreenUtils
import app.lib.core.common.service.ServiceLocator
import common.SleepTimer
import common.ToastUtil
import kotlinx.android.synthetic.main.player_dialog_video_setting.*
import z1.PlayerPresenter

@Suppress("UNCHECKED_CAST")
class VideoSettingDialog(context: Context) : BaseMenuDialog(context), PlayerUiCallback,
    View.OnClickListener {

    /**
     * Set only by setTag; reading it earlier throws because it is lateinit.
     */
    private lateinit var mPlayerPresenter: PlayerPresenter
    var videoSettingListener: VideoSettingListener? = null
    private var mAudioTrack: VideoSettingAdapter.SettingItem? = null
    var showEqualizer = true
    var showABRepeat = true
    var showSleepTimer = true
    var showShare = true
    var showCast = true
    var isShowVideoDecoder = true
    private var mAdapter: VideoSettingAdapter? = null
    private var mEqualizerDialog: EqualizerDialog? = null
    private var mVideoDecoderDialog: VideoDecoderDialog? = null
    private var sleepDialog: SleepCustomDialog? = null
    /**
     * Pushed into the adapter in initView and replaced by onCurrentCore.
     */
    var currentPlayerType = 1004
    private var mScreenShot: VideoSettingAdapter.SettingItem? = null
    private var mAbRepeat: VideoSettingAdapter.SettingItem? = null
    /**
     * Before initView the adapter is null, so this setter and the two below only store the value,
     * and initView later copies it into the adapter. After that, each change redraws every tile.
     */
    var isFavorite = false
        set(value) {
            field = value
            mAdapter?.isFavorite = value
            mAdapter?.notifyDataSetChanged()
        }
    var selectAudioTrack = false
        set(value) {
            field = value
            mAdapter?.selectAudioTrack = value
            mAdapter?.notifyDataSetChanged()
        }
    var showFavorite = false
    /**
     * The adapter holds this same list, so the click handler's position lookup reads exactly what
     * the grid shows; initSettingItem refills it in place rather than replacing it.
     */
    private var mSettingItems: MutableList<VideoSettingAdapter.SettingItem> = ArrayList()
    var loopMode = 0
        set(value) {
            field = value
            mAdapter?.setLoopMode(value)
            mAdapter?.notifyDataSetChanged()
        }

    /**
     * Registers with the presenter before the window appears, and dismiss reports after it closes,
     * so the presenter sees one pair per showing.
     */
    override fun show() {
        mPlayerPresenter.addSettingDialog(this)
        super.show()
    }

    override fun dismiss() {
        super.dismiss()
        mPlayerPresenter.onSettingDialogDismiss()
    }

    override fun getLayoutId(): Int = R.layout.player_dialog_video_setting

    /**
     * On a screen of density 1.5 or lower the grid uses 3 columns with 10dp padding; at density
     * 2.0 it uses 4 columns with 16dp padding.
     */
    override fun initView(savedInstanceState: Bundle?) {
        val dp16 = ScreenUtils.dp2px(context, 16f)
        val dp10 = ScreenUtils.dp2px(context, 10f)
        if (context.resources.displayMetrics.density <= 1.5) {
            recyclerView.layoutManager = GridLayoutManager(context, 3)
            recyclerView.setPadding(dp10, dp10, dp10, dp10)
        } else {
            recyclerView.layoutManager = GridLayoutManager(context, 4)
            recyclerView.setPadding(dp16, dp16, dp16, dp16)
        }
        // The adapter must exist before initSettingItem, which dereferences it with !! to attach
        // the click listener.
        mAdapter = VideoSettingAdapter(mSettingItems)
        recyclerView.adapter = mAdapter
        mAdapter!!.isFavorite = isFavorite
        mAdapter!!.selectAudioTrack = selectAudioTrack
        mAdapter!!.setLoopMode(loopMode)
        mAdapter!!.setCurrentPlayerType(currentPlayerType)
        initSettingItem()
        updateOrientation()
        // The bar's range comes from BrightnessHelper so that the presenter's brightness value
        // maps directly onto progress.
        pbBrightness.max = BrightnessHelper.maxBrightness()
        pbBrightness.progress = mPlayerPresenter.brightness
        // With no item animator, the frequent notify calls redraw tiles without change animations.
        recyclerView.itemAnimator = null
        // The switch is seeded before its listener is attached, so setting isChecked here does not
        // toggle anything. Later flips call toggleNightMode and ignore isChecked, so the
        // presenter's own state decides the result.
        switchNightMode.isChecked = mPlayerPresenter.isNightMode()
        switchNightMode.setOnCheckedChangeListener { _, isChecked ->
            mPlayerPresenter.toggleNightMode()
        }

        //硬解解码
        rbHW.setTextColor(
            ProgressDrawables.createTextColor(
                context,
                ColorResolver.getColor(context, R.color.colorPrimary),
                Color.WHITE
            )
        )
        // Same checked and unchecked text colours as the hardware button.
        rbSW.setTextColor(
            ProgressDrawables.createTextColor(
                context,
                ColorResolver.getColor(context, R.color.colorPrimary),
                Color.WHITE
            )
        )

        //修改进度条的形状
        pbBrightness.progressDrawable = ProgressDrawables.createProgressDrawable(
            Color.parseColor("#DDDDDD"),
            0,
            0,
            0,
            ColorResolver.getColor(context, R.color.colorAccent),
            0
        )
    }

    override fun initEvent() {
        pbBrightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Every progress change, whether from a drag or set in code, goes straight to the
            // presenter.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                mPlayerPresenter.setBrightness(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    /**
     * Rebuilds the tile list from scratch: creates every possible item, attaches the click handler
     * and reads the feature flags. It then adds only the tiles allowed by casting, mirror and live
     * state, and finally sets up the decoder, sleep-timer and mirror panels.
     */
    @SuppressLint("ResourceAsColor")
    private fun initSettingItem() {
        // Clearing first lets onUpdateSettingInfo call this again without duplicating tiles.
        mSettingItems.clear()
        val repeat = VideoSettingAdapter.SettingItem(
            R.drawable.video_ic_loop_none,
            context.getString(R.string.video_setting_loop)
        )
        val favorite = VideoSettingAdapter.SettingItem(
            R.drawable.video_ic_movie_uncollection,
            context.getString(R.string.video_setting_favorite)
        )
        mAudioTrack = VideoSettingAdapter.SettingItem(
            R.drawable.video_ic_audio_track,
            context.getString(R.string.video_setting_audio_track)
        )
        mAbRepeat = VideoSettingAdapter.SettingItem(
            R.drawable.video_ic_ab,
            context.getString(R.string.video_setting_ab_repeat)
        )
        mScreenShot = VideoSettingAdapter.SettingItem(
            R.drawable.video_ic_screenshot,
            context.getString(R.string.video_setting_screenshot)
        )
        val share = VideoSettingAdapter.SettingItem(
            R.drawable.video_ic_share,
            context.getString(R.string.video_setting_share)
        )
        val tuto = VideoSettingAdapter.SettingItem(
            R.drawable.video_ic_tutorials,
            context.getString(R.string.video_setting_tutorials)
        )


        val cast = VideoSettingAdapter.SettingItem(
            R.drawable.video_ic_setting_cast,
            context.getString(R.string.video_setting_cast)
        )

        // Each call replaces the adapter's listener, and the new one captures this call's local
        // items, so title comparisons match the items just added.
        mAdapter!!.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder?>,
                view: View,
                position: Int
            ) {
                // Tiles are identified by their title text, so every title must be distinct; the
                // first branch whose title matches wins.
                val action = mSettingItems[position].title
                if (action == repeat.title) {
                    mPlayerPresenter.changeMode("play_mode")
                } else if (action == favorite.title) {
                    // The listener receives the tapped tile view with its id overwritten to an
                    // action id, which is how onActionClick tells AB repeat, screenshot, share and
                    // tutorials apart.
                    view.id = R.id.movie_collection
                    videoSettingListener?.onCollectionClick(view)
                } else if (action == mAudioTrack!!.title) {
                    videoSettingListener?.onAudioTrackClick(view)
                } else if (action == mAbRepeat!!.title) {
                    view.id = R.id.player_ab_repeat
                    videoSettingListener?.onActionClick(view)
                } else if (action == mScreenShot!!.title) {
                    view.id = R.id.player_screenshot
                    videoSettingListener?.onActionClick(view)
                } else if (action == share.title) {
                    view.id = R.id.player_share
                    videoSettingListener?.onActionClick(view)
                } else if (action == cast.title) {
                    // Without a video list there is nothing to cast, so the tap is ignored and the
                    // tile is not refreshed.
                    if (mPlayerPresenter.getVideoList() == null) {
                        return
                    }
                    AnalyticsEvent.create("play_action").put("type", "video").put(
                        "from",
                        mPlayerPresenter.getSource()
                    ).put("act", "cast").report()
                    // Marks casting before handing the list and current index to CastManager, then
                    // closes the menu. Because isCasting is now true, the next rebuild omits cast,
                    // AB repeat and screenshot.
                    mPlayerPresenter.setCasting(true)
                    CastManager.castVideos(
                        context,
                        mPlayerPresenter.getVideoList(),
                        mPlayerPresenter.getCurrentIndex(),
                        "video_play"
                    )
                    dismiss()
                } else if (action == tuto.title) {
                    view.id = R.id.tutorials
                    videoSettingListener?.onActionClick(view)
                }
                // Redraws just the tapped tile; wider changes arrive through the PlayerUiCallback
                // setters.
                adapter.notifyItemChanged(position)
            }
        })

        // A missing config leaves every flag true. These assignments overwrite any value a caller
        // set on the public show fields beforehand; showFavorite is not among them and stays under
        // the caller's control.
        val cfg = ServiceLocator.get(PlayerFeatureConfig::class.java)
        showEqualizer = cfg?.isEqualizerEnabled ?: true
        showABRepeat = cfg?.isAbRepeatEnabled ?: true
        showSleepTimer = cfg?.isSleepTimerEnabled ?: true
        showShare = cfg?.isShareEnabled ?: true
        showCast = cfg?.isCastEnabled ?: true
        isShowVideoDecoder = cfg?.isVideoDecoderEnabled ?: true

        // When every condition passes, the order is: loop, cast, favorite, AB repeat, audio track,
        // screenshot, share, tutorials. In mirror mode, cast, AB repeat, audio track and
        // screenshot are all left out.
        mSettingItems.add(repeat)
        if (showCast && !mPlayerPresenter.isCasting && !mPlayerPresenter.isMirrorMode()) {
            mSettingItems.add(cast)
        }
        if (showFavorite && !mPlayerPresenter.isLive()) {
            mSettingItems.add(favorite)
        }
        if (!mPlayerPresenter.isMirrorMode()) {
            if (showABRepeat && !mPlayerPresenter.isCasting) {
                if (!mPlayerPresenter.isLive()) {
                    mSettingItems.add(mAbRepeat!!)
                }
            }
            mSettingItems.add(mAudioTrack!!)
            if (!mPlayerPresenter.isCasting) {
                mSettingItems.add(mScreenShot!!)
            }
        }
        if (showShare) {
            mSettingItems.add(share)
        }
        mSettingItems.add(tuto)

        // Uses the non-short-circuit and, so all three values are read. The panel shows only when
        // the decoder feature is on and the player is neither casting nor mirroring.
        if (isShowVideoDecoder and !mPlayerPresenter.isCasting and !mPlayerPresenter.isMirrorMode()) {
            llDecoder.visibility = View.VISIBLE
            // The hardware button writes decoderType 2 and the software button writes 1, so any
            // value other than 2 shows as software.
            if (DecoderSettings.instance.decoderType == 2) {
                rbHW.isChecked = true
            } else {
                rbSW.isChecked = true
            }
            // Analytics reports state "1" for hardware and "2" for software, the reverse of the
            // stored decoderType values.
            rgDecoder.setOnCheckedChangeListener { _, checkedId ->
                var state = "1"
                if (checkedId == R.id.rbHW) {
                    DecoderSettings.instance.decoderType = 2
                } else if (checkedId == R.id.rbSW) {
                    state = "2"
                    DecoderSettings.instance.decoderType = 1
                }
                AnalyticsEvent.create("play_action").put("type", "video").put(
                    "from",
                    "video_play"
                ).put("act", "decoder").put("state", state).report()
            }
            // When hardware decoding is unavailable, the hardware button is dimmed to 20% opacity
            // and disabled.
            if (mPlayerPresenter.isHardwareDecoderAvailable) {
                rbHW.alpha = 1f
                rbHW.isEnabled = true
            } else {
                rbHW.alpha = 0.2f
                rbHW.isEnabled = false
            }
        } else {
            llDecoder.visibility = View.GONE
        }
        if (showSleepTimer) {
            llTimer.visibility = View.VISIBLE
            // With no timer running, the off option is the highlighted one.
            if (!SleepTimer.isRunning()) {
                rbTurnOff.setTextColor(
                    ColorResolver.getColor(
                        context,
                        R.color.colorPrimary
                    )
                )
            } else {
                rbTurnOff.setTextColor(Color.WHITE)
                // Remaining milliseconds are matched exactly against the presets: 1800000
                // highlights rbMin30, while 1799000 falls through to rbCustom.
                val sleepTime = SleepTimer.remainingTime()
                (if (sleepTime == 900000L) {
                    rbMin15
                } else if (sleepTime == 1800000L) {
                    rbMin30
                } else if (sleepTime == 2700000L) {
                    rbMin45
                } else if (sleepTime == 3600000L) {
                    rbMin60
                } else {
                    rbCustom
                }).setTextColor(
                    ColorResolver.getColor(
                        context,
                        R.color.colorPrimary
                    )
                )
            }
            // All six options share onClick, which branches on the view id.
            rbTurnOff.setOnClickListener(this)
            rbMin15.setOnClickListener(this)
            rbMin30.setOnClickListener(this)
            rbMin45.setOnClickListener(this)
            rbMin60.setOnClickListener(this)
            rbCustom.setOnClickListener(this)
        } else {
            llTimer.visibility = View.GONE
        }
        // In mirror mode the mirror switch is hidden. Otherwise it shows the presenter's state,
        // and each flip calls toggleMirror without reading isChecked.
        if(mPlayerPresenter.isMirrorMode()){
            tvMirrorMode.visibility = View.GONE
            switchMirrorMode.visibility = View.GONE
        }else{
            tvMirrorMode.visibility = View.VISIBLE
            switchMirrorMode.visibility = View.VISIBLE
            switchMirrorMode.isChecked = mPlayerPresenter.isMirrorEnabled()
            switchMirrorMode.setOnCheckedChangeListener { buttonView, isChecked ->
                mPlayerPresenter.toggleMirror()
            }
        }

    }

    /**
     * In landscape on a 1920-pixel-wide screen at density 3.0, the dialog is 960 pixels wide. At
     * density 1.5 or below it also gets an extra 20dp converted to pixels.
     */
    override fun getWidth(): Int {
        return if (isPortrait()) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else if (context.resources.displayMetrics.density <= 1.5) {
            ScreenUtils.getScreenWidth(context) / 2 + ScreenUtils.dp2px(context, 20F)
        } else {
            ScreenUtils.getScreenWidth(context) / 2
        }
    }

    /**
     * Portrait sizes to content under a full-width layout; landscape fills the height of a
     * half-width side panel.
     */
    override fun getHeight(): Int {
        return if (isPortrait()) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * Implemented by the host to carry out the menu actions this dialog does not perform itself.
     */
    interface VideoSettingListener {
        fun onSleepTimerSet()

        //分享
        fun onActionClick(v: View)

        //收藏
        fun onCollectionClick(v: View)

        //音轨
        fun onAudioTrackClick(v: View)

        fun onLoopModeClick(v: View)
    }

    /**
     * Starts the timer and shows a confirmation toast; callers notify the listener themselves.
     */
    private fun startSleep(time: Long) {
        SleepTimer.start(time)
        ToastUtil.show(com.valvatec.feature.player.base.R.string.player_ui_sleep_is_set)
    }

    /**
     * A null view throws immediately. The preset times are minutes in milliseconds, for example
     * 900000 = 15 × 60 × 1000.
     */
    override fun onClick(v: View?) {
        if (v == null) throw NullPointerException()
        // Analytics state: 0 for off and custom, 1 to 4 for the 15, 30, 45 and 60 minute presets.
        var sleepState = 0
        if (v.id == R.id.rbTurnOff) {
            SleepTimer.cancel()
            sleepState = 0
            videoSettingListener?.onSleepTimerSet()
        } else if (v.id == R.id.rbCustom) {
            sleepState = 0
            // The custom dialog's callback reports its own event with state 5 and the duration in
            // seconds, so a time of 600000 gives "600". This menu dismisses right after opening
            // it, and the click itself still logs state 0 below.
            sleepDialog = SleepCustomDialog(context, this, fullScreen) { time, isCustom ->
                videoSettingListener?.onSleepTimerSet()
                AnalyticsEvent.create("play_action").put("type", "video")
                    .put("from", mPlayerPresenter.getSource()).put("act", "sleep_timer")
                    .put("state", "5").put("duration", (time / 1000).toString()).report()
            }
            sleepDialog!!.show()
            dismiss()
        } else if (v.id == R.id.rbMin15) {
            sleepState = 1
            startSleep(900000L)
            videoSettingListener?.onSleepTimerSet()
        } else if (v.id == R.id.rbMin30) {
            sleepState = 2
            startSleep(1800000L)
            videoSettingListener?.onSleepTimerSet()
        } else if (v.id == R.id.rbMin45) {
            sleepState = 3
            startSleep(2700000L)
            videoSettingListener?.onSleepTimerSet()
        } else if (v.id == R.id.rbMin60) {
            sleepState = 4
            startSleep(3600000L)
            videoSettingListener?.onSleepTimerSet()
        }
        // Sent for every click, including ids that match no branch, which report state 0.
        AnalyticsEvent.create("play_action").put("type", "video").put(
            "from",
            mPlayerPresenter.getSource()
        ).put("act", "sleep_timer").put("state", sleepState.toString()).report()
    }

    /**
     * Stored so that a later initView passes the same core type to a new adapter.
     */
    override fun onCurrentCore(currCore: Int) {
        currentPlayerType = currCore
        mAdapter?.setCurrentPlayerType(currCore)
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Rebuilds the tile list, since casting, mirror and live state may have changed, then sets
     * favorite and clears the audio-track selection. Those setters trigger the full grid refresh;
     * initSettingItem does not notify the adapter itself.
     */
    override fun onUpdateSettingInfo(
        isFavorite: Boolean,
        decoderType: Int,
        isYoutube: Boolean,
        isNetwork: Boolean
    ) {
        initSettingItem()
        this.isFavorite = isFavorite
        selectAudioTrack = false
    }

    override fun onFavoriteStateChange(isFavorite: Boolean) {
        this.isFavorite = isFavorite
    }

    override fun onLoopModeChange(loopMode: Int) {
        this.loopMode = loopMode
    }

    /**
     * Binds the presenter instance for this tag and seeds loop mode from it, which also refreshes
     * the adapter if it already exists.
     */
    fun setTag(tag: String) {
        mPlayerPresenter = PlayerPresenter.getInstance(tag)
        this.loopMode = mPlayerPresenter.getLoopMode()
    }

    /**
     * Hides whichever child dialogs exist without releasing them; null ones are skipped.
     */
    fun hideChildDialog() {
        mEqualizerDialog?.hide()
        mVideoDecoderDialog?.hide()
        sleepDialog?.hide()
    }

}
