package core.app.data

import base.common.session.SessionHolder
import com.google.gson.Gson
import com.valvatec.R
import com.valvatec.pojo.browser.WebsiteShortcut
import core.CommonEnv
import vault.common.data.db.browser.BrowserDatabase

/** The current user's start-page shortcuts. */
object ShortcutRepository {
    private val dao get() = BrowserDatabase.get().shortcuts()
    private val user get() = SessionHolder.current().currentUserId()

    fun getAll(): List<WebsiteShortcut> = dao.list(user).map(WebsiteShortcut::fromEntity)

    fun count() = dao.list(user).size

    /** Adds a shortcut unless its address is one already; gives the text to show. */
    fun add(shortcut: WebsiteShortcut): CharSequence {
        val exists = dao.count(user, shortcut.targetUrl) > 0
        if (!exists) dao.insert(shortcut.toEntity())
        return CommonEnv.getContext().getString(if (exists) R.string.shortcut_exists else R.string.shortcut_added)
    }

    /** Gives the number of shortcuts deleted. */
    fun deleteById(id: Int): Any = dao.delete(id, user)

    /** The shortcuts as the start page reads them. */
    fun getAllJson(): String = Gson().toJson(getAll())
}
