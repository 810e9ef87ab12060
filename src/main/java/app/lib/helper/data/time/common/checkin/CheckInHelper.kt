package app.lib.helper.data.time.common.checkin

import lib.shared.framework.helper.utils.common.time.DateUtils

object CheckInHelper {
    /** Whether [lastTime] falls in the current check-in period, today. */
    fun isCheckedIn(lastTime: Long) = DateUtils.isSameDay(lastTime, System.currentTimeMillis())
}
