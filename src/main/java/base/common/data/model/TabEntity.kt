package base.common.data.model

import base.common.session.SessionHolder
import java.util.UUID

/** One browser tab of a session; a new tab shows the start page. */
class TabEntity(
    val tabId: String = UUID.randomUUID().toString(),
    var url: String = "file:///android_asset/private_search.html",
    var title: String? = null,
    /** The path of the page's last snapshot. */
    var preview: String? = null,
    val sessionId: Long = SessionHolder.current().sessionId(),
) {
    val id get() = tabId
    val ownerId get() = sessionId
}
