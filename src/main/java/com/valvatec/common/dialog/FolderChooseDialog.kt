/*
 * Shows the folders of the default folder's account, checking the one whose id matches the default
 * folder. The caller builds it with newInstance, then the chained setters; the folders load on the
 * IO dispatcher once the view exists. A tap logs an analytics event with the page name, then calls
 * the select callback and dismisses.
 */
package com.valvatec.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.valvatec.R
import com.valvatec.pojo.PrivacyFolder
import core.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.ui.recycler.binding.RecyclerBinder
import shared.FolderRepository

/** Lists the account's folders with the current one checked; a tap chooses one. */
class FolderChooseDialog : BaseDialog() {
    private var defaultFolder: PrivacyFolder? = null
    private var title: String? = null
    private var selectCallback: ((FolderChooseDialog, PrivacyFolder) -> Boolean)? = null

    fun setDefaultFolder(folder: PrivacyFolder) = apply { defaultFolder = folder }
    fun setTitle(title: String) = apply { this.title = title }
    fun setSelectFolderCallback(callback: (FolderChooseDialog, PrivacyFolder) -> Boolean) = apply { selectCallback = callback }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_folder_choose, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.dialog_title).text = title
        val list = RecyclerBinder.Builder()
            .recyclerView(view.findViewById<RecyclerView>(R.id.recycler_view))
            .item(R.layout.item_folder, null) { _, holder, folder: PrivacyFolder, _ ->
                holder.text(R.id.title, folder.name)
                holder.check(R.id.check, folder.id == defaultFolder?.id, false)
            }
            .itemClick<PrivacyFolder> { _, folder, _ ->
                Analytics.track("choose_folder", requireArguments().getString("page"))
                // A null callback gives null, which is not false, so the dialog closes; only an
                // explicit false keeps it open.
                if (selectCallback?.invoke(this, folder) != false) dismissAllowingStateLoss()
            }
            .build()
        lifecycleScope.launch {
            // With no default folder, account id 0 is queried.
            list.onValue(withContext(Dispatchers.IO) { FolderRepository.getFolders(requireContext(), defaultFolder?.accountId ?: 0) })
        }
    }

    companion object {
        /**
         * The item click reads the page name through requireArguments, which throws when a dialog
         * has no arguments, so dialogs are built here.
         */
        fun newInstance(pageName: String) = FolderChooseDialog().apply { arguments = bundleOf("page" to pageName) }
    }
}
