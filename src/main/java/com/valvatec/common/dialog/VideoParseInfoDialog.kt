/*
 * Bottom-sheet fragment that shows the result of a video page analysis (cover, title, duration,
 * target folder and a selectable list of parsed files) and lets the user rename, choose a folder,
 * download the selected file or play it from the cover. Callers configure it with the chained
 * setters before showing it; onActivityCreated hands the stored VideoParseInfo to
 * VideoParseInfoVM, whose data reaches the views registered by key in onViewCreated, and per-row
 * refreshes arrive through the "_event_item_update" event. Each row, the download handler and the
 * cover handler all read the same per-file link check result from vm.resultMap, keyed by file id,
 * and branch on its code. A successful download either dismisses at once or first flies a copy of
 * the cover toward the top right with playAnimation, then hands the new task to the download
 * callback.
 */
package com.valvatec.common.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lib.browser.pojo.VideoParseFile
import com.lib.browser.pojo.VideoParseInfo
import com.lib.mvvm.vm.VMFactory
import com.valvatec.R
import com.valvatec.common.headerMap
import com.valvatec.common.onSingleClick
import com.valvatec.common.toDownloadRequest
import com.valvatec.common.toHeader

import shared.BezierEvaluator
import common.ScreenUtils
import shared.DownloadExtraInfo
import shared.DownloadHelper
import shared.DownloadTaskInfo
import core.Analytics
import lib.app.ads.InterstitialAdManager
import shared.LinkInfo
import app.common.support.logging.core.output.Logger
import lib.ui.recycler.binding.RecyclerBinder
import shared.VideoPlayItem
import shared.ViewBindings

class VideoParseInfoDialog : BottomSheetDialogFragment() {

    /**
     * Created in onCreate and scoped to this fragment. Every handler reaches the selection, the
     * link check results and the default folder through it, so it must exist before onViewCreated
     * runs.
     */
    private lateinit var vm: VideoParseInfoVM
    /**
     * Stays null until setData is called. A fragment recreated by the system starts with it null
     * again because it is not written to saved state, and onActivityCreated then dismisses. Rename
     * changes its title in place, so later downloads and plays use the new name.
     */
    private var mVideoParseInfo: VideoParseInfo? = null
    /**
     * Read only after a download task is created: true plays the cover fly-out before dismissing,
     * false dismisses immediately.
     */
    private var supportAnimation: Boolean = true

    /**
     * Receives the created task after the dialog is dismissed, either directly or at the end of
     * the animation; nothing happens if it was never set.
     */
    private var downloadCallback: ((DownloadTaskInfo) -> Unit)? = null
    /**
     * Required by the cover handler, which returns without any feedback while this is null.
     */
    private var playCallback: ((VideoPlayItem) -> Unit)? = null

    /**
     * Serves both as the analytics page name and as the argument to
     * FolderChooseDialog.newInstance.
     */
    fun pageName() = "analyze_dialog"

    companion object {
        /**
         * Used as the log tag by the nested handlers, which reach it unqualified through the
         * companion.
         */
        const val TAG = "VideoParseInfoDialog"
    }

    /**
     * 设置当前分析信息的数据，必须设置
     */
    fun setData(videoParseInfo: VideoParseInfo): VideoParseInfoDialog {
        // Only stored here; onActivityCreated later passes it to the VM. Returning this lets the
        // setters be chained before show.
        mVideoParseInfo = videoParseInfo
        return this
    }

    fun setDownloadCallback(cb: (DownloadTaskInfo) -> Unit): VideoParseInfoDialog {
        this.downloadCallback = cb
        return this
    }

    /**
     * 点击cover播放的回调
     * cb：点击封面的回调
     */
    fun setPlayCallback(cb: (VideoPlayItem) -> Unit): VideoParseInfoDialog {
        playCallback = cb
        return this
    }

    /**
     * 当下载的时候是否需要cover移动到aciton bar区域
     */
    fun supportAnimation(support: Boolean): VideoParseInfoDialog {
        supportAnimation = support
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The listener is attached before the dialog is shown so the sheet opens fully expanded
        // rather than at its collapsed peek height.
        dialog.setOnShowListener(ExpandOnShowListener)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider keyed on this fragment returns the same VideoParseInfoVM across
        // configuration changes; VMFactory is given the context to construct it.
        vm = ViewModelProvider(
            this,
            VMFactory(requireContext())
        ).get(VideoParseInfoVM::class.java)
        // Row refresh events from the VM arrive under this key, and ItemUpdateHandler turns the
        // reported position into a refresh of that single row.
        vm.bindVmEventHandler(this, "_event_item_update", ItemUpdateHandler(this))
        // Two ad placements are preloaded by key when the fragment is created; nothing else in
        // this class reads them.
        InterstitialAdManager.preload("public_interstitial")
        InterstitialAdManager.preload("default_native")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // dialog itself.
        return inflater.inflate(
            R.layout.dialog_video_parse_info,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Page show is reported on each view creation, so it fires again if the view is recreated.
        Analytics.pageShow(pageName())
        // Each bind pairs a VM data key with a view binding, so values the VM publishes under the
        // cover, title, folder and duration keys land in these views.
        vm.bind(
            "_data_cover",
            ViewBindings.imageBinding(requireView().findViewById<AppCompatImageView>(R.id.image_cover))
        )
        vm.bind(
            "_data_title",
            ViewBindings.textBinding(requireView().findViewById<AppCompatTextView>(R.id.title))
        )
        vm.bind(
            "_data_folder",
            ViewBindings.textBinding(requireView().findViewById<AppCompatTextView>(R.id.text_folder))
        )
        vm.bind(
            "_data_duration",
            ViewBindings.textBinding(requireView().findViewById<AppCompatTextView>(R.id.duration))
        )

        // The parsed file list is driven by RecyclerBinder; the row binder below derives each
        // row's size text, spinner and check state from the VM's shared selection and results.
        val listBinding = RecyclerBinder.Builder()
            .setRecyclerView(requireView().findViewById<RecyclerView>(R.id.recycler_view))
            .setItem(R.layout.layout_parse_file_item, null, object : RecyclerBinder.ItemBinder<VideoParseFile> {

                override fun bind(
                    view: RecyclerView,
                    holder: RecyclerBinder.DataBinder,
                    data: VideoParseFile,
                    position: Int
                ) {
                    // Title and format are written straight into the row views by id; the title id
                    // comes from the mvvm library's resources.
                    holder.bindValue(com.lib.mvvm.R.id.title, data.title)
                    holder.bindValue(R.id.text_format, data.format)
                    // The check mark is set only on rows whose file equals vm.selectedParseFile.
                    holder.bindValue(R.id.check, data == vm.selectedParseFile)
                    //判断下载信息
                    var taskInfo = vm.resultMap[data.id]?.linkInfo
                    if (taskInfo != null) {
                        // A positive length takes precedence over the code and shows a formatted
                        // size. A length of zero or less falls through to the code: 10001 shows
                        // the task-exists text, and every other code, including 10000 with no
                        // length, shows invalid link.
                        if (taskInfo.contentLength > 0) {
                            (holder.getView(com.lib.browser.R.id.progress) as ProgressBar).visibility = View.GONE
                            holder.bindValue(
                                R.id.text_size,
                                Formatter.formatFileSize(requireContext(), taskInfo.contentLength)
                            )
                        } else {
                            (holder.getView(com.lib.browser.R.id.progress) as ProgressBar).visibility = View.GONE
                            when (taskInfo.code) {
                                // 任务已存在
                                10001 -> holder.bindValue(
                                    R.id.text_size,
                                    R.string.task_exists
                                )
                                else -> holder.bindValue(R.id.text_size, R.string.invalid_link)
                            }
                        }
                    } else {
                        (holder.getView(com.lib.browser.R.id.progress) as ProgressBar).visibility = View.VISIBLE
                        // Clearing the size matters because recycled rows would otherwise keep a
                        // previous file's text.
                        holder.bindValue(R.id.text_size, "")
                    }
                }

            }).setOnItemClickListener(object : RecyclerBinder.OnItemClickListener<VideoParseFile> {
                override fun onItemClick(view: View, data: VideoParseFile, position: Int) {
                    // Selection replaces the VM's choice, and the whole list is rebound so the
                    // previously checked row clears while the new one shows checked.
                    vm.selectedParseFile = data
                    (vm.getBinding("_data_list") as RecyclerBinder?)?.notifyDataSetChanged()
                }
            }).build()
        // Registered under "_data_list", the key the click listener and ItemUpdateHandler use to
        // look the binder up again.
        vm.bind("_data_list", listBinding)
        // The dialog's root view is passed so the download handler can use its width when
        // computing the animation's end point.
        requireView().findViewById<FrameLayout>(R.id.button_download)
            .onSingleClick(action = DownloadClickHandler(this, view))
        requireView().findViewById<AppCompatTextView>(R.id.text_folder)
            .onSingleClick(action = FolderClickHandler(this))
        requireView().findViewById<AppCompatImageView>(R.id.image_edit)
            .onSingleClick(action = RenameClickHandler(this))
        requireView().findViewById<AppCompatImageView>(R.id.image_cover)
            .onSingleClick(action = CoverClickHandler(this))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The VM loads only when data was supplied; without a VideoParseInfo the dialog closes at
        // once, and the state-loss variant avoids an exception if state has already been saved.
        mVideoParseInfo?.let {
            vm.initData(it)
        } ?: run {
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        // VM jobs are cancelled while the views are still attached, ahead of the framework
        // teardown in super.
        vm.cancelAllJob()
        super.onDestroyView()
    }

    /**
     * 点击重命名
     */
    private class RenameClickHandler(private val dialog: VideoParseInfoDialog) :
        (View) -> Unit {
        /**
         * Opens InputDialog prefilled with the current title, limited to 60 characters, with the
         * keyboard shown; the click is ignored when no parse info exists.
         */
        override fun invoke(clicked: View) {
            val videoParseInfo = dialog.mVideoParseInfo ?: return
            Analytics.event("rename", "download_analyze")
            InputDialog()
                .setShowKeyboard(true)
                .setTitle(dialog.getString(R.string.action_rename))
                .setContent(videoParseInfo.title)
                .setInputLimit(60)
                .setPositiveCallback { inputDialog: InputDialog, content: String ->
                    val newName = DownloadHelper.isValidFileName(content)
                    // Only a name accepted by isValidFileName updates the title view and the
                    // shared VideoParseInfo and dismisses the input. A rejected name changes
                    // nothing and shows no message, and the callback returns false in both cases.
                    if (newName) {
                        Analytics.event("rename_ok", "download_analyze")
                        dialog.requireView().findViewById<AppCompatTextView>(R.id.title)
                            .text = content
                        videoParseInfo.title = content
                        inputDialog.dismiss()
                    }
                    return@setPositiveCallback false
                }
                .show(dialog.childFragmentManager, "input_dialog")
        }
    }

    /**
     * 点击folder
     */
    private class FolderClickHandler(private val dialog: VideoParseInfoDialog) : (View) -> Unit {
        /**
         * Opens the folder chooser preselected with the VM's current default directory and passes
         * the chosen folder to vm.updateFolderName.
         */
        override fun invoke(clicked: View) {
            FolderChooseDialog.newInstance(dialog.pageName())
                .setDefaultFolder(dialog.vm.defaultDir)
                .setTitle(dialog.getString(R.string.folder))
                .setSelectFolderCallback { _, folder ->
                    dialog.vm.updateFolderName(folder)
                    return@setSelectFolderCallback true
                }.show(dialog.childFragmentManager, "folder_choose_dialog")
        }
    }

    /**
     * 下载了之后
     */
    private class DownloadDoneCallback(
        private val taskInfo: DownloadTaskInfo,
        private val dialog: VideoParseInfoDialog,
        private val videoParseInfo: VideoParseInfo
    ) : () -> Unit {
        /**
         * Runs at animation end: the dialog is dismissed first and only then is the task
         * delivered, the same order as the non-animated path.
         */
        override fun invoke() {
            dialog.dismissAllowingStateLoss()
            dialog.downloadCallback?.invoke(taskInfo)
        }
    }

    /**
     * 点击下载
     */
    private class DownloadClickHandler(
        private val dialog: VideoParseInfoDialog,
        private val view: View
    ) : (View) -> Unit {
        override fun invoke(clicked: View) {
            // A click does nothing until both the parse info and a selected file exist.
            val info = dialog.mVideoParseInfo ?: return
            val parseFile = dialog.vm.selectedParseFile ?: return
            val taskInfo =
                dialog.vm.resultMap[parseFile.id]?.linkInfo
            // The analytics host falls back to "invalid" when getHost yields null, and a null
            // pageUrl is passed as an empty string.
            val host = DownloadHelper.getHost(info.pageUrl ?: "") ?: "invalid"
            if (taskInfo != null) {
                // 10000：链接有效，10001：任务已存在，其他：链接无效
                when (taskInfo.code) {
                    // The file type is resolved from the title, the parsed format and the content
                    // type found by the link check. A null type ends the click with a toast before
                    // any task is created.
                    10000 -> {
                        val fileType =
                            DownloadHelper.resolveFileType(info.title, parseFile.format, taskInfo.contentType)
                        if (fileType == null) {
                            Logger.log(TAG, "download unsuuport file type")
                            // Every outcome of a download click is reported as a "download" event
                            // carrying url, host and folder name; failures add a reason string.
                            Analytics.event(
                                "download",
                                dialog.pageName(),
                                mapOf(
                                    "url" to parseFile.url,
                                    "host" to host,
                                    "folder" to dialog.vm.defaultDir.name,
                                    "result" to "fail",
                                    "reason" to "no_support_file"
                                )
                            )
                            Toast.makeText(
                                dialog.requireContext(),
                                R.string.not_support_file,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        // The task is filed under the folder currently chosen in the VM, with the
                        // page's thumbnail, duration and URL as extra info.
                        val folderId = dialog.vm.defaultDir.id
                        Logger.debug(TAG, "start download $fileType -> folder $folderId")
                        val task = DownloadHelper.addTask(
                            fileType,
                            parseFile.toDownloadRequest(),
                            DownloadExtraInfo(
                                fileType,
                                info.thumbnail,
                                info.duration,
                                folderId,
                                info.pageUrl
                            )
                        )
                        // A null task means DownloadHelper did not add it; the dialog stays open
                        // and only a toast is shown.
                        if (task == null) {
                            Logger.log(TAG, "download add task fail")
                            Analytics.event(
                                "download",
                                dialog.pageName(),
                                mapOf(
                                    "url" to parseFile.url,
                                    "host" to host,
                                    "folder" to dialog.vm.defaultDir.name,
                                    "result" to "fail",
                                    "reason" to "download_fail"
                                )
                            )
                            Toast.makeText(dialog.requireContext(), R.string.download_fail, Toast.LENGTH_LONG)
                                .show()
                        } else {
                            Analytics.event(
                                "download",
                                pageName = dialog.pageName(),
                                extra = mapOf(
                                    "url" to parseFile.url,
                                    "host" to host,
                                    "folder" to dialog.vm.defaultDir.name,
                                    "result" to "suc"
                                )
                            )
                            Logger.log(TAG, "download success")
                            Analytics.onDownloadAdded("video")
                            // The cover's window location is the start point. The end point sits
                            // 20 dp in from the right edge of the dialog view and 30 dp down from
                            // the top; for a width of 1080 px where 10 dp equals 30 px, the end is
                            // (1020, 90).
                            if (dialog.supportAnimation) {
                                val location = IntArray(2)
                                dialog.requireView().findViewById<AppCompatImageView>(R.id.image_cover)
                                    .getLocationInWindow(location)
                                dialog.playAnimation(
                                    Point(location[0], location[1]),
                                    Point(
                                        view.width - ScreenUtils.dp2px(
                                            dialog.requireContext(),
                                            10F
                                        ) * 2,
                                        ScreenUtils.dp2px(dialog.requireContext(), 10F) * 3
                                    ),
                                    DownloadDoneCallback(task, dialog, info)
                                )
                            } else {
                                dialog.dismissAllowingStateLoss()
                                dialog.downloadCallback?.invoke(task)
                            }
                        }
                        return
                    }
                    // An existing task is not added again; the click yields only an analytics
                    // event and a toast.
                    10001 -> {
                        Logger.log(TAG, "download task exists")
                        Analytics.event(
                            "download",
                            dialog.pageName(),
                            mapOf(
                                "url" to parseFile.url,
                                "host" to host,
                                "folder" to dialog.vm.defaultDir.name,
                                "result" to "fail",
                                "reason" to "task_exists"
                            )
                        )
                        Toast.makeText(dialog.requireContext(), R.string.task_exists, Toast.LENGTH_LONG)
                            .show()
                        return
                    }
                    else -> {
                        Logger.log(TAG, "download invalid link")
                        Analytics.event(
                            "download",
                            dialog.pageName(),
                            mapOf(
                                "url" to parseFile.url,
                                "host" to host,
                                "folder" to dialog.vm.defaultDir.name,
                                "result" to "fail",
                                "reason" to "invalid_link"
                            )
                        )
                        Toast.makeText(dialog.requireContext(), R.string.invalid_link, Toast.LENGTH_LONG)
                            .show()
                        return
                    }
                }
            } else {
                // With no check result yet, the click is refused with the link-checking toast
                // instead of waiting for the check to finish.
                Logger.log(TAG, "download link checking")
                Analytics.event(
                    "download",
                    pageName = dialog.pageName(),
                    extra = mapOf(
                        "url" to parseFile.url,
                        "host" to host,
                        "folder" to dialog.vm.defaultDir.name,
                        "result" to "fail",
                        "reason" to "link_checking"
                    )
                )
                Toast.makeText(dialog.requireContext(), R.string.link_checking, Toast.LENGTH_LONG)
                    .show()
                return
            }
        }
    }

    private class ItemUpdateHandler(private val dialog: VideoParseInfoDialog) :
        (Int?) -> Unit {
        override fun invoke(itemPosition: Int?) {
            // A null position throws IllegalArgumentException, so this event has to carry a row
            // index every time it is sent.
            val position = requireNotNull(itemPosition)
            (dialog.vm.getBinding("_data_list") as RecyclerBinder?)?.notifyItemChanged(position)
        }

    }

    private class CoverClickHandler(private val dialog: VideoParseInfoDialog) : (View) -> Unit {
        override fun invoke(clicked: View) {
            // Playback needs the parse info, a play callback and a selected file; if any is
            // missing the click ends silently.
            val videoParseInfo = dialog.mVideoParseInfo ?: return
            val playCallback = dialog.playCallback ?: return
            val parseFile = dialog.vm.selectedParseFile ?: return
            //判断下载信息
            val taskInfo: LinkInfo? =
                dialog.vm.resultMap[parseFile.id]?.linkInfo
            val host = DownloadHelper.getHost(videoParseInfo.pageUrl ?: "") ?: "invalid"
            if (taskInfo != null) {
                // 10000：链接有效，10001：任务已存在，其他：链接无效
                when (taskInfo.code) {
                    10000 -> {
                        // Unlike the download path, listOf("video") is passed as a fourth argument
                        // to resolveFileType.
                        val fileType = DownloadHelper.resolveFileType(
                            videoParseInfo.title,
                            parseFile.format,
                            taskInfo.contentType,
                            listOf("video")
                        )
                        if (fileType == null) {
                            Logger.log(TAG, "play unsupport file type")
                            Analytics.event(
                                "play",
                                pageName = dialog.pageName(),
                                extra = mapOf(
                                    "url" to parseFile.url,
                                    "host" to host,
                                    "folder" to dialog.vm.defaultDir.name,
                                    "result" to "fail",
                                    "reason" to "no_support_file"
                                )
                            )
                            Toast.makeText(
                                dialog.requireContext(),
                                R.string.not_support_file,
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Logger.log(TAG, "play success")
                            Analytics.event(
                                "play",
                                pageName = dialog.pageName(),
                                extra = mapOf(
                                    "url" to parseFile.url,
                                    "host" to host,
                                    "folder" to dialog.vm.defaultDir.name,
                                    "result" to "suc",
                                    "reason" to "suc"
                                )
                            )
                            // The play item draws on three sources: id and size from the link
                            // check, duration, thumbnail, title and page URL from the parse info,
                            // and path and headers from the selected file. The dialog stays open
                            // after the hand-off.
                            playCallback.invoke(VideoPlayItem().also {
                                it.videoId = taskInfo.videoId
                                it.size = taskInfo.contentLength
                                it.durationTime = videoParseInfo.duration
                                it.thumbnailPath = videoParseInfo.thumbnail
                                it.path = parseFile.url
                                it.type = 2
                                it.title = videoParseInfo.title
                                it.referrer = "browser_play_online"
                                it.header = parseFile.headerMap()?.toHeader()
                                it.pageUrl = dialog.mVideoParseInfo?.pageUrl
                            })
                        }
                        return
                    }
                    10001 -> {
                        Logger.log(TAG, "play task exists")
                        Analytics.event(
                            "play",
                            pageName = dialog.pageName(),
                            extra = mapOf(
                                "url" to parseFile.url,
                                "host" to host,
                                "folder" to dialog.vm.defaultDir.name,
                                "result" to "fail",
                                "reason" to "task_exists"
                            )
                        )
                        // For an existing task, the download record stored in the same result
                        // entry is converted to a play item. If the record or the converted item
                        // is null, nothing happens and no toast is shown.
                        dialog.vm.resultMap[parseFile.id]?.taskInfo?.let { download ->
                            DownloadHelper.toPlayItem(download)?.let { dialog.playCallback?.invoke(it) }
                        }
                        return
                    }
                    else -> {
                        Logger.log(TAG, "play invalid link")
                        Analytics.event(
                            "play",
                            pageName = dialog.pageName(),
                            extra = mapOf(
                                "url" to parseFile.url,
                                "host" to host,
                                "folder" to dialog.vm.defaultDir.name,
                                "result" to "fail",
                                "reason" to "invalid_link"
                            )
                        )
                        Toast.makeText(
                            dialog.requireContext(),
                            R.string.invalid_link,
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                }
            } else {
                // Same refusal as the download path, but reported under the "play" event.
                Logger.log(TAG, "play link checking")
                Analytics.event(
                    "play",
                    pageName = dialog.pageName(),
                    extra = mapOf(
                        "url" to parseFile.url,
                        "host" to host,
                        "folder" to dialog.vm.defaultDir.name,
                        "result" to "fail",
                        "reason" to "link_checking"
                    )
                )
                Toast.makeText(dialog.requireContext(), R.string.link_checking, Toast.LENGTH_LONG)
                    .show()
                return
            }

        }
    }

    /**
     * Builds a temporary ImageView the size of the cover, showing the cover drawable or a gradient
     * fallback, and moves it from startPosition to endPosition along a curve shaped by a control
     * point over 800 ms while shrinking it. The end listener removes the copy and then runs
     * callback.
     */
    fun playAnimation(startPosition: Point, endPosition: Point, callback: () -> Unit) {
        val view = ImageView(requireContext()).also {
            // Pivots at the top-left corner make scaling shrink toward the point written to x and
            // y, so the animated point remains the image's top-left corner.
            it.pivotX = 0F
            it.pivotY = 0F
            it.id = com.pelvobex.cal.privacy.R.id.imageView
        }
        view.setImageDrawable(
            requireView().findViewById<AppCompatImageView>(R.id.image_cover).drawable
                ?: ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.bg_gradient
                )
        )
        // The copy is attached to the root of the hierarchy that holds the sheet, not to the
        // sheet's own layout, and takes the cover's current width and height.
        val container = requireView().rootView as ViewGroup
        container.addView(
            view,
            ViewGroup.LayoutParams(
                requireView().findViewById<AppCompatImageView>(R.id.image_cover).width,
                requireView().findViewById<AppCompatImageView>(R.id.image_cover).height
            )
        )

        // 计算动画路径的控制点
        val controlPoint = Point(
            (startPosition.x + endPosition.x) / 2 - 100,
            startPosition.y - 200
        )
        // The control point lies 100 px left of the midpoint's x and 200 px above the start: for
        // start (40, 600) and end (1020, 90) it is (430, 400).
        val animator = ValueAnimator.ofObject(
            BezierEvaluator(controlPoint),
            startPosition,
            endPosition
        )
        // Duration is in milliseconds.
        animator.duration = 800

        animator.addUpdateListener(
            AnimationUpdateListener(
                view,
                container,
                callback
            )
        )

        animator.addListener(
            AnimationEndListener(
                view,
                container,
                callback
            )
        )
        animator.start()
    }

    private class AnimationEndListener(
        private val view: ImageView,
        private val container: ViewGroup,
        private val callback: () -> Unit
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            // The temporary view is removed before callback, which in this class dismisses the
            // dialog.
            container.removeView(view)
            callback.invoke()
        }
    }

    private class AnimationUpdateListener(
        private val view: ImageView,
        private val container: ViewGroup,
        private val callback: () -> Unit
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            // Each frame places the copy at the evaluated point and shrinks it linearly with the
            // fraction: scale 1.0 at the start, 0.575 halfway and 0.15 at the end.
            val animatedValue = animation.animatedValue as Point
            view.x = animatedValue.x.toFloat()
            view.y = animatedValue.y.toFloat()
            val scale = 1f - animation.animatedFraction * 0.85f
            view.scaleX = scale
            view.scaleY = scale
        }
    }


    private object ExpandOnShowListener : DialogInterface.OnShowListener {

        override fun onShow(dialog: DialogInterface?) {

            // The cast relies on BottomSheetDialogFragment creating a BottomSheetDialog. The sheet
            // is looked up by the Material library's id and expanded only if it is found.
            val sheetDialog = dialog as BottomSheetDialog

            val bottomSheet = sheetDialog.findViewById<View>(R.id.design_bottom_sheet)

            bottomSheet?.let {

                val behavior = BottomSheetBehavior.from(bottomSheet)

                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
