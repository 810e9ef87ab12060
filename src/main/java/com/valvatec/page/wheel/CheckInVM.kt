/*
 * Keeps the check-in streak in AppSettings and verifies the day against a fetched time. The streak
 * and status getters derive their values from the stored count and last check time on each read.
 * checkIn writes both values, and verifyTime reports its outcome as an EVENT_VERIFY_FINISH event
 * carrying one of the RESULT codes.
 */
package com.valvatec.page.wheel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.valvatec.common.ui.BaseVM
import lib.shared.framework.helper.utils.common.time.isSameDay
import core.AppSettings
import core.kit.time.TimeService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckInVM(context: Context) : BaseVM(context) {

    val checkInDays: Int
        get() {
            val days = AppSettings.getCheckInDays(context)
            val lastCheckTime = AppSettings.getLastCheckTime(context)
            // 86400000 ms is 24 hours, so this is the same moment one day earlier.
            val yesterday = System.currentTimeMillis() - 86400000
            // The streak only continues if the last check-in was today or yesterday
            return if (lastCheckTime.isSameDay() || lastCheckTime.isSameDay(yesterday)) {
                days
            } else {
                0
            }
        }

    val checkInStatus: String
        get() = if (AppSettings.getLastCheckTime(context).isSameDay()) {
            STATUS_CHECKED
        } else {
            STATUS_CAN_CHECK
        }

    fun checkIn() {
        // A broken streak reads as 0 here, so the stored count restarts at 1.
        AppSettings.setCheckInDays(context, checkInDays + 1)
        AppSettings.setLastCheckTime(context, System.currentTimeMillis())
    }

    fun verifyTime() = viewModelScope.launch {
        withContext(Dispatchers.Default) {
            // A null result means the fetch failed and maps to RESULT_ERROR; otherwise, a fetched
            // time that isSameDay does not place on the same day gives RESULT_FAIL.
            val result = TimeService.fetch()
            fireEvent(
                EVENT_VERIFY_FINISH,
                if (result == null) {
                    RESULT_ERROR
                } else {
                    if (result.time.isSameDay()) {
                        RESULT_OK
                    } else {
                        RESULT_FAIL
                    }
                }
            )
        }
    }

    companion object {
        const val STATUS_CAN_CHECK = "status_can_check"
        const val STATUS_CHECKED = "status_checked"

        const val EVENT_VERIFY_FINISH = "verify_finish"
        const val RESULT_OK = 0
        const val RESULT_FAIL = 1
        const val RESULT_ERROR = -1
    }
}
