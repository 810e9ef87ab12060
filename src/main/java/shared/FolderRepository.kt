package shared

import android.content.Context
import com.valvatec.R
import com.valvatec.pojo.PrivacyFolder
import vault.common.data.db.browser.BrowserDatabase

/** The vault folders of each account. */
object FolderRepository {
    private fun dao(context: Context) = BrowserDatabase.get(context).folders()

    fun getFolder(context: Context, id: Long) = dao(context).get(id)

    fun getFolders(context: Context, accountId: Long) = dao(context).list(accountId)

    /** A new folder of the given type, named for downloads. */
    fun createFolder(context: Context, accountId: Long, type: Int): PrivacyFolder? {
        val folder = PrivacyFolder(context.getString(R.string.folder_downloads), accountId, type)
        return dao(context).get(dao(context).insert(folder))
    }
}
