/*
 * The user browses folders and picks one file. initView lists dir, and each tap goes through open:
 * a folder becomes dir and is listed again, while a file goes to onPick and the dialog closes. dir
 * is the state these steps share, since list reads it for the title and rows and the Files adapter
 * compares rows with its parent to draw the up row. Only files with a matching extension and
 * folders that are not hidden are shown.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseMenuDialog
import common.ScreenUtils
import java.io.File

/**
 * Picks a file with one of the given extensions, browsing folders from startDir (external storage
 * when empty); ".." goes up, and the current file is marked.
 */
class FileSelectorDialog(
    context: Context,
    startDir: String,
    private val currentPath: String?,
    exts: Array<String>,
    private val onPick: (File) -> Unit,
    fullScreen: Boolean
) : BaseMenuDialog(context, fullScreen) {
    private var dir = File(startDir.ifEmpty { Environment.getExternalStorageDirectory().path })
    /**
     * Extensions are normalised so ".SRT" and "srt" both become "srt". list lowercases each file's
     * extension the same way before comparing.
     */
    private val extensions = exts.map { it.removePrefix(".").lowercase() }
    private val files = Files()

    override fun getLayoutId() = R.layout.dialog_file_selector

    /**
     * Portrait takes the full width and half the screen height. Otherwise the dialog takes half
     * the width and the full height.
     */
    override fun getWidth() = if (isPortrait()) ViewGroup.LayoutParams.MATCH_PARENT else ScreenUtils.getScreenWidth(context) / 2

    override fun getHeight() = if (isPortrait()) ScreenUtils.getScreenHeight(context) / 2 else ViewGroup.LayoutParams.MATCH_PARENT

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = files
        }
        // The tapped position indexes the adapter's current data, which list replaces whenever dir
        // changes.
        files.setOnItemClickListener { _, _, position -> open(files.data[position]) }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { dismiss() }
        list()
    }

    private fun open(file: File) {
        if (file.isDirectory) {
            dir = file
            list()
        } else {
            onPick(file)
            dismiss()
        }
    }

    private fun list() {
        findViewById<TextView>(R.id.tvTitle).text = dir.path
        // listFiles gives null for an unreadable folder, and orEmpty turns that into no children,
        // leaving only the up row. Folders sort before files (false sorts first), then rows sort
        // by name ignoring case.
        val children = dir.listFiles().orEmpty()
            .filter { if (it.isDirectory) !it.isHidden else it.extension.lowercase() in extensions }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        // The parent folder goes first as the up row. At the root parentFile is null and that row
        // is left out.
        files.setNewData((listOfNotNull(dir.parentFile) + children).toMutableList())
    }

    private inner class Files : BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_file) {
        override fun convert(helper: BaseViewHolder, item: File) {
            helper.getView<TextView>(R.id.tvName).apply {
                // The up row is found by equality with the current dir's parent, so it relies on
                // dir being the folder that was just listed.
                text = if (item == dir.parentFile) ".." else if (item.isDirectory) "${item.name}/" else item.name
                isSelected = item.path == currentPath
            }
        }
    }
}
