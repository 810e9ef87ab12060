/*
 * Shows and edits the subtitle settings of the current video: the chosen subtitle file, its sync
 * offset, and entries that open the customization, online search, translation and help dialogs.
 * initView reads the presenter's current video info to fill the views, and every change goes back
 * through that presenter. The offset is kept in seconds in curOffsetTime and turned into
 * milliseconds only when it is sent to the presenter or to updateOffsetListener. Most entries open
 * another dialog and then dismiss this one.
 */
package com.valvatec.feature.player.ui.subtitle.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseChildDialog
import com.valvatec.feature.player.base.dialog.BaseDialog
import com.valvatec.feature.player.ui.model.SubtitleCustomization
import com.valvatec.feature.player.ui.subtitle.viewmodel.LanguageModelViewModel
import com.valvatec.feature.player.ui.ui.dialog.FileSelectorDialog
import com.valvatec.feature.player.ui.ui.dialog.SubtitleTranslateDialog
import com.valvatec.feature.player.ui.ui.dialog.SubtitleTranslateHelpDialog
import com.valvatec.feature.player.ui.ui.widget.LongPressView

import java.io.File
import java.math.BigDecimal

import common.AnalyticsEvent
import z1.Constants
import z1.PlayerPresenter
import z1.PresenterProvider
import common.ScreenUtils
import z1.SessionTagUtils

/**
 * 字幕设置的对话框
 */
class SubtitleSettingDialog @JvmOverloads constructor(context : Context,dialog: BaseDialog? = null,private var updateOffsetListener:((Long) -> Unit)? = null,private var customizationListener:((SubtitleCustomization) -> Unit)? = null,fullScreen : Boolean = true,var sessionTag:String = "") : BaseChildDialog(context,dialog,fullScreen),View.OnClickListener{

    /**
     * Sync offset in seconds, kept at one decimal by updateTimeText; the presenter and listener
     * get it times 1000 as a Long, so 1.5 becomes 1500.
     */
    private var curOffsetTime = 0f
    private var subtitleCustomizationDialog : SubtitleCustomizationDialog? = null
    /**
     * Lazy, so the choice is made on first use: the full-screen player uses the instance for
     * sessionTag, the other mode uses the provider's presenter.
     */
    private val mPresenter : PlayerPresenter by lazy {
        if(fullScreen)PlayerPresenter.getInstance(sessionTag)else PresenterProvider.getPresenter()
    }
    /**
     * A mutable copy of the constant types, so addSubtitleType can add entries without changing
     * Constants.
     */
    private val subtitleTypeList = ArrayList(Constants.SUBTITLE_FILE_TYPE.toList())

    override fun onClick(v: View?) {
        when (v?.id) {
            //点击返回设置标题
            R.id.ivBack, R.id.tvTitle->{
                onBackPressed()
            }
            //文件选择字幕
            R.id.tvOpenFile ->{
                openFileSelector()
            }
            //点击关闭
            R.id.ivClose ->{
                // Resets the views, the offset and the presenter's subtitle, then stops any
                // running translation.
                clearSubtitle()
                mPresenter.stopSubtitleTranslate()
                AnalyticsEvent.create("subtitle_action").put("act", "close_file").report()
            }
            //字幕效果自定义弹框
            R.id.tvCustomization ->{
                // Keeps a reference so hideChildDialog can still reach the customization dialog
                // after this one is dismissed.
                val subtitleCustomizationDialog = SubtitleCustomizationDialog(context,parentDialog, fullScreen,customizationListener,sessionTag)
                subtitleCustomizationDialog.show()
                this.subtitleCustomizationDialog = subtitleCustomizationDialog
                dismiss()
            }
            // 字幕在线搜索
            R.id.tvOnLineSubtitle ->{
                SubtitleOnlineDialog(
                    context,
                    !fullScreen,
                    sessionTag
                ).show()
                dismiss()
            }
            //新字幕翻译，启动字幕翻译弹框
            R.id.translateCl -> {
                LanguageModelViewModel.markTranslateRead(context)
                // Any running translation is stopped before the translate dialog opens.
                mPresenter.stopSubtitleTranslate()
                SubtitleTranslateDialog(context, sessionTag).show()
                AnalyticsEvent.create("subtitle_translate")
                    .put("item_src", SessionTagUtils.getItemSrc(sessionTag)).put("act", "translate").report()
                dismiss()
            }
            //字幕翻译帮助文档弹框
            R.id.translateQuestionMarkIv -> {
                SubtitleTranslateHelpDialog(context, sessionTag).setShowSubtitleSettingDialog(true).show()
                AnalyticsEvent.create("subtitle_translate")
                    .put("item_src", SessionTagUtils.getItemSrc(sessionTag)).put("act", "help").report()
                dismiss()
            }
        }
    }

    /**
     * 清除字幕文件
     */
    private fun clearSubtitle(){
        findViewById<TextView>(R.id.tvCurSubtitleName).text = context.getString(R.string.palyer_ui_none_subtitle)
        findViewById<ImageView>(R.id.ivClose).visibility = View.INVISIBLE
        // The offset is zeroed before updateTimeText so the label reads 0.0s; the presenter then
        // gets an empty path with a zero offset.
        curOffsetTime = 0f
        updateTimeText()
        mPresenter.setSubtitle("",0)
        hideAdvanceSetting()
    }

    /**
     * 隐藏高级设置内容
     */
    private fun hideAdvanceSetting(){
        // Hides every child from line2 up to, but not including, line4, so it depends on the child
        // order in the layout file.
        val indexStart : Int = findViewById<ConstraintLayout>(R.id.dialogParent).indexOfChild(findViewById(R.id.line2))
        val indexEnd : Int = findViewById<ConstraintLayout>(R.id.dialogParent).indexOfChild(findViewById(R.id.line4))
        for (index in indexStart until indexEnd){
            findViewById<ConstraintLayout>(R.id.dialogParent).getChildAt(index).visibility = View.GONE
        }
    }

    override fun getLayoutId() = R.layout.dialog_setting_subtitle

    override fun initView(savedInstanceState: Bundle?) {
        val info = mPresenter.currentVideoInfo()
        if(info == null){
            // Without video info the dialog closes before any view is filled.
            dismiss()
            return
        }
        val subtitlePath = info.subtitlePath
        if(subtitlePath != null && subtitlePath.isNotEmpty()){
            val file = File(subtitlePath)
            // An existing file shows only its file name; any other path is shown as the whole
            // string.
            if(file.exists()){
                findViewById<TextView>(R.id.tvCurSubtitleName).text = file.name
            }else{
                findViewById<TextView>(R.id.tvCurSubtitleName).text = subtitlePath
            }
            findViewById<ImageView>(R.id.ivClose).visibility = View.VISIBLE
            // The stored offset is in milliseconds: 2350 gives 2.35, which updateTimeText rounds
            // half up to 2.4.
            curOffsetTime = info.subtitleOffset/1000f
            updateTimeText()
            // Shows every child from line2 to the end. This also brings back rows that an earlier
            // hideAdvanceSetting call hid, so the non-full-screen case has to hide line2 to line4
            // again below.
            val indexStart : Int = findViewById<ConstraintLayout>(R.id.dialogParent).indexOfChild(findViewById(R.id.line2))
            val indexEnd : Int = findViewById<ViewGroup>(R.id.dialogParent).childCount
            for (index in indexStart until indexEnd){
                findViewById<ConstraintLayout>(R.id.dialogParent).getChildAt(index).visibility = View.VISIBLE
            }
            if(!fullScreen){
                hideAdvanceSetting()
            }
        }else{
            clearSubtitle()
        }
        findViewById<ImageView>(R.id.translateNewIv).visibility = if (LanguageModelViewModel.showNewTranslate(context,sessionTag)) View.VISIBLE else View.GONE
    }

    /**
     * 文件选择器
     */
    private fun openFileSelector(){
        // Relies on the video info that initView already checked before it built the views.
        val videoInfo = mPresenter.currentVideoInfo()!!
        // The start folder comes from the folder of originalPath when that is set. Otherwise it
        // comes from the folder of the subtitle path, or of the video path if there is no
        // subtitle, and only when that file exists; if not, an empty path is passed.
        val path = if(videoInfo.subtitlePath.isNullOrEmpty()) videoInfo.path else videoInfo.subtitlePath
        val file = File(path)
        val loadPath = if(videoInfo.originalPath.isNullOrEmpty()){
            if(file.exists()) File(path).parentFile.absolutePath else ""
        }else{
            File(videoInfo.originalPath).parentFile.absolutePath
        }

        // The type list is read each time the selector opens, so types added later through
        // addSubtitleType are included. The callback applies the chosen file with the current
        // offset in milliseconds and sends the same value to the listener.
        FileSelectorDialog(context, loadPath,videoInfo.subtitlePath, subtitleTypeList.toTypedArray(),{
            AnalyticsEvent.create("subtitle_action").put("act", "select_file").report()
            mPresenter.setSubtitle(it.absolutePath,(curOffsetTime*1000).toLong())
            updateOffsetListener?.invoke((curOffsetTime*1000).toLong())
        },fullScreen).show()
        dismiss()
    }

    fun addSubtitleType(type: String) {
        // Duplicates are ignored, so each type appears in the list only once.
        if (!subtitleTypeList.contains(type)) {
            subtitleTypeList.add(type)
        }
    }

    override fun initEvent() {
        super.initEvent()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTitle).setOnClickListener(this)
        findViewById<TextView>(R.id.tvOpenFile).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.translateCl).setOnClickListener(this)
        findViewById<ImageView>(R.id.translateQuestionMarkIv).setOnClickListener(this)
        findViewById<TextView>(R.id.tvCustomization).setOnClickListener(this)
        findViewById<TextView>(R.id.tvOnLineSubtitle).setOnClickListener(this)
        //字幕时间增加
        findViewById<LongPressView>(R.id.pvPlus).setOnActionListener {
            plusTime()
            // Only ACTION_DOWN and ACTION_CANCEL push the offset to the listener and the player; other
            // codes only change the displayed value.
            if(it == MotionEvent.ACTION_DOWN || it == MotionEvent.ACTION_CANCEL){
                updateSubtitleSyncDuration()
            }
        }
        //字幕时间减少
        findViewById<LongPressView>(R.id.pvSub).setOnActionListener {
            // As with pvPlus, every action code moves the label, but only down and cancel push the
            // offset.
            subTime()
            if(it == MotionEvent.ACTION_DOWN || it == MotionEvent.ACTION_CANCEL){
                updateSubtitleSyncDuration()
            }
        }
    }

    /**
     * 用户暂停移动调节字幕进度
     */
    private fun updateSubtitleSyncDuration(){
        // toLong truncates toward zero; a display value of -0.3 gives -300.
        val offset = (curOffsetTime*1000).toLong()
        updateOffsetListener?.invoke(offset)
        mPresenter.setSubtitleOffset(offset)
        // The analytics value is in seconds as text, unlike the milliseconds sent to the player.
        AnalyticsEvent.create("subtitle_action").put("act", "sync_adjust").put("sync_duration", curOffsetTime.toString()).report()
    }

    /**
     * Portrait takes the full width and half the screen height; landscape takes half the width and
     * the full height.
     */
    override fun getWidth() = if(isPortrait()) WindowManager.LayoutParams.MATCH_PARENT else ScreenUtils.getScreenWidth(context)/2

    override fun getHeight() = if(isPortrait()) ScreenUtils.getScreenHeight(context)/2 else WindowManager.LayoutParams.MATCH_PARENT

    /**
     * 时间增加,0.1s
     */
    private fun plusTime(){
        // One tap or repeat is a single 0.1 s step. The rounding in updateTimeText removes float
        // drift, so repeated steps stay on one-decimal values.
        curOffsetTime += 0.1f
        updateTimeText()
    }

    /**
     * 时间减少,0.1s
     */
    private fun subTime(){
        curOffsetTime -= 0.1f
        updateTimeText()
    }

    @SuppressLint("SetTextI18n")
    private fun updateTimeText(){
        // Going through the float's string form gives the shortest decimal, which is then rounded
        // half up to one place and written back to the field. HALF_UP rounds away from zero, so
        // -2.35 becomes -2.4.
        curOffsetTime = curOffsetTime.toString().toBigDecimal().setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
        findViewById<TextView>(R.id.tvSyncTime).text = "${curOffsetTime}s"
    }

    fun hideChildDialog(){
        // Does nothing if the customization dialog was never opened from this dialog.
        subtitleCustomizationDialog?.hide()
    }
}
