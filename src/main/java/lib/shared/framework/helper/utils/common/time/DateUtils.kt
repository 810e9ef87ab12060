package lib.shared.framework.helper.utils.common.time

import java.util.Calendar

object DateUtils {
    /** Whether both times fall on the same calendar day, in the device's time zone. */
    fun isSameDay(time: Long, other: Long): Boolean {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        val year = calendar.get(Calendar.YEAR)
        val day = calendar.get(Calendar.DAY_OF_YEAR)
        calendar.timeInMillis = other
        return calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.DAY_OF_YEAR) == day
    }
}

fun Long.isSameDay(other: Long = System.currentTimeMillis()) = DateUtils.isSameDay(this, other)
