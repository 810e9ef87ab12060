package base.common.ui.page

import base.common.data.model.TabEntity

/** A screen that lists tabs: the tab list tells it which tab was chosen or closed. */
interface PageFragment {
    fun onTabDeleted(tab: TabEntity)
    fun onTabSelected(tab: TabEntity)
}
