/*
 * Loads a parsed video's details into binding values for a dialog and starts a URL check for each
 * file. initData finds the default folder on the IO dispatcher, then sets the folder name, cover,
 * title and duration, selects the first file and starts one UrlChecker job per file. Each check
 * stores its result in resultMap by file id and fires EVENT_ITEM_UPDATE with the file's index.
 */
package com.valvatec.common.dialog

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import androidx.lifecycle.viewModelScope
import com.lib.browser.pojo.VideoParseFile
import com.lib.browser.pojo.VideoParseInfo
import com.valvatec.common.ui.TaskVM
import com.valvatec.pojo.PrivacyFolder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import base.common.session.SessionHolder
import core.AppSettings
import shared.FolderRepository
import app.common.support.logging.core.output.Logger
import shared.TimeFormatter
import shared.UrlCheckedResult
import shared.UrlChecker

class VideoParseInfoVM(context: Context) : TaskVM(context) {
    companion object {
        const val EVENT_ITEM_UPDATE = "_event_item_update"
        const val DATA_COVER = "_data_cover"
        const val DATA_TITLE = "_data_title"
        const val DATA_DURATION = "_data_duration"
        const val DATA_FOLDER = "_data_folder"
        const val DATA_LIST = "_data_list"
    }

    /*选择要下载的文件*/
    var selectedParseFile: VideoParseFile? = null
    /**
     * Assigned only in updateFolderName; being lateinit, reading it before initData's coroutine
     * reaches that call throws.
     */
    lateinit var defaultDir: PrivacyFolder

    /**
     * Keyed by file URL; each callback removes its own entry, so only unfinished checks remain.
     */
    private val jobMap = HashMap<String, Job>()
    val resultMap = HashMap<String, UrlCheckedResult>()

    /**
     * Cancels the pending checks but leaves their entries in the map.
     */
    fun cancelAllJob() {
        jobMap.values.forEach {
            it.cancel()
        }
    }

    /**
     * 显示视频数据
     */
    fun initData(videoParseInfo: VideoParseInfo) {
        viewModelScope.launch {
            val defaultFolder = withContext(Dispatchers.IO) {
                val accountId = SessionHolder.instance.accountId
                val folderId = AppSettings.getDefaultFolderId(context, accountId)
                var folder: PrivacyFolder? = null
                // Only a positive stored id is looked up. If there is none, or the lookup gives
                // null, a new folder is created, and the non-null assertion throws if creation
                // also returns null.
                if (folderId > 0) {
                    folder = FolderRepository.getFolder(context, folderId)
                }
                // no saved default folder: create one for the account
                if (folder == null) {
                    folder = FolderRepository.createFolder(context, accountId, 3)!!
                }
                folder
            }
            //显示文件夹
            defaultFolder.let { updateFolderName(it) }
            //显示标题
            videoParseInfo.cover.let { setBindingValue(DATA_COVER, it) }
            setBindingValue(DATA_TITLE, videoParseInfo.title)
            var duration = videoParseInfo.duration
            // A zero or negative duration leaves DATA_DURATION unset.
            if (duration > 0) {
                setBindingValue(DATA_DURATION, TimeFormatter.formatDuration(duration, TimeUnit.SECONDS))
            }
            //显示列表
            val fileList = videoParseInfo.files
            // The file list must not be empty, because index 0 throws on an empty list.
            val firstFile = fileList[0]
            selectedParseFile = firstFile
            fileList.forEachIndexed { index, file ->
                jobMap[file.url] = UrlChecker.check(file) { urlcheckedResult ->
                    jobMap.remove(file.url)
                    resultMap[file.id] = urlcheckedResult
                    Logger.debug("VideoParseInfoDialog", "file=$videoParseInfo")
                    // The index lets the view refresh only the row whose check finished.
                    fireEvent(EVENT_ITEM_UPDATE, index)
                }
            }

            setBindingValue(DATA_LIST, fileList)
        }
    }

    fun updateFolderName(privacyFolder: PrivacyFolder) {
        defaultDir = privacyFolder
        AppSettings.saveDefaultFolderId(context, SessionHolder.instance.accountId, defaultDir.id)
        var fmt = context.getString(com.valvatec.R.string.folder_ext, defaultDir.name)
        var spannableString = SpannableString(fmt)
        val len = spannableString.length
        val span: UnderlineSpan = UnderlineSpan() //下划线
        // Underlines the last name-length characters, so the name must end the formatted text; a
        // 15-character string ending in "Movies" is underlined from 9 to 15.
        spannableString.setSpan(span, len - defaultDir.name.length, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        setBindingValue(DATA_FOLDER, spannableString)
    }

}
