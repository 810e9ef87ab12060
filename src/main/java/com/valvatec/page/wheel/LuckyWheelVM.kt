/*
 * Runs a lucky-wheel screen. It picks a weighted slot and spin angle from remote config, limits
 * spins per day using values in app settings, and turns newly fetched invites into credits. Spin
 * results come from getRotationInfo and can be adjusted by getTargetAddRotation. Credit changes
 * and fetch completion are reported through fireEvent. skipRotate and recordRotate share the
 * stored spin count and last-spin time, so recordRotate must run after each spin for the daily
 * limit to hold.
 */
package com.valvatec.page.wheel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.valvatec.common.ui.BaseVM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.app.ads.InterstitialAdManager
import lib.shared.data.parse.json.toJson
import app.common.support.logging.core.output.Logger
import lib.shared.framework.helper.utils.common.time.DateUtils
import lib.shared.framework.remote.config.ConfigCenter
import lib.shared.invite.InviteRepository
import core.AppSettings
import lib.shared.store.CreditsManager

class LuckyWheelVM(context: Context) : BaseVM(context) {
    companion object {
        const val TAG = "LuckyWheel"
        const val EVENT_CREDITS_CHANGE = "event_credits_change"
        const val EVENT_NET_FINISH = "net_finish"
    }

    /**
     * Percent weights for the eight slots, read from a comma-separated string; any entry that does
     * not parse becomes 0. The default weights add up to 100.
     */
    private val wheelConfig by lazy {
        var probabilities =
            ConfigCenter.getSection("turntable", "probability")
                .getString("probability_value")
                .split(",").map { it.toFloatOrNull() ?: 0f }
        // The wheel has eight slots; anything else falls back to the defaults
        if (probabilities.isEmpty() || probabilities.size != 8) {
            probabilities = listOf(5f, 20f, 30f, 25f, 15f, 3f, 1f, 1f)
        }
        Logger.log(TAG, "wheelConfig = $probabilities")
        return@lazy probabilities
    }
    /**
     * The reward for each slot, in the same order as the wheelConfig weights.
     */
    val rewardInfo = listOf(0, 10, 20, 30, 50, 100, 200, 500)

    private val maxRotateCount by lazy {
        val count =
            ConfigCenter.getSection("turntable", "rotate_info").getInt("rotate_max", 30)
        Logger.log(TAG, "rotate_max = $count")
        return@lazy count
    }
    val rotateDuration by lazy {
        val duration = ConfigCenter.getSection("turntable", "rotate_info")
            .getLong("rotate_duration", 10000L)
        Logger.log(TAG, "rotate_duration = $duration")
        return@lazy duration
    }
    private val nullRatio by lazy {
        val ratio = ConfigCenter.getSection("turntable", "probability").getDouble("null_ratio", 0.5)
        Logger.log(TAG, "null_ratio = $ratio")
        return@lazy ratio
    }

    /**
     * Returns the total rotation, the slot angle and the reward. For example, random 40 with the
     * default weights gives 5, then 25, then 55, which is at least 40, so index is 2. A 10000 ms
     * duration gives 360*12 = 4320, so the result is (4230f, 90, 20). If the weights add up to
     * less than random, the loop stops at index 7.
     */
    fun getRotationInfo(): Triple<Float, Int, Int> {
        val random = Math.random() * 100
        var stage = wheelConfig[0]
        var index = 0
        // Walk the cumulative probabilities until the random value is covered
        while (stage < random && index < wheelConfig.size - 1) {
            index++
            stage += wheelConfig[index]
        }
        Logger.log(TAG, "getRotationInfo: random = $random, index = $index")
        val duration = rotateDuration / 1000
        val addRotation = 360 * (duration + 2)
        return Triple(addRotation - index * 45f, index * 45, rewardInfo[index])
    }

    /**
     * Returns a full 360 when the interstitial is ready. Otherwise it moves back one slot (45
     * degrees) with probability 1 - nullRatio, or keeps originRotation.
     */
    fun getTargetAddRotation(originRotation: Int): Int {
        val rotation = if (InterstitialAdManager.isReady("lucky_spin_interstitial")) 360
        else if (Math.random() > nullRatio) originRotation - 45
        else originRotation
        Logger.log(TAG, "getTargetAddRotation: $rotation, ori = $originRotation")
        return rotation
    }

    fun getCurrentCredits(): Int {
        return CreditsManager.getCurrentCredits()
    }

    fun getInviteCount(): Int {
        return CreditsManager.getInviteCount()
    }

    /**
     * Credits change only when the fetched count is above the stored count. For example, stored 2
     * and fetched 5 adds 3000 credits and stores 5 as the new count.
     */
    suspend fun checkInviteCount(inviteCount: Int) {
        val lastCount = getInviteCount()
        Logger.log(TAG, "lastInviteCount = $lastCount, cur = $inviteCount")
        if (inviteCount <= lastCount) {
            return
        }
        val lastCredits = getCurrentCredits()
        // Every new invite adds 1000 credits
        CreditsManager.updateInviteCredits(inviteCount, lastCredits + (inviteCount - lastCount) * 1_000)
        Logger.log(
            TAG,
            "lastCredits = $lastCredits, curCredits = ${getCurrentCredits()}"
        )
        fireEvent(EVENT_CREDITS_CHANGE, getCurrentCredits())
    }

    /**
     * The fetch and the credit check run on the IO dispatcher. EVENT_NET_FINISH fires even when
     * the response is null, and then it carries the stored invite count.
     */
    fun getInviteList() = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            val response = InviteRepository.fetchInviteList()
            if (response != null) {
                checkInviteCount(response.list?.size ?: 0)
                Logger.log(TAG, "getInviteList: ${response.toJson()}")
            }
            fireEvent(EVENT_NET_FINISH, response?.list?.size ?: getInviteCount())
        }
    }

    fun addCredits(count: Int) {
        viewModelScope.launch {
            CreditsManager.addCredits(count)
            fireEvent(EVENT_CREDITS_CHANGE, getCurrentCredits())
        }
    }

    /**
     * Returns true only when the last spin was today and today's count has reached rotate_max
     * (default 30).
     */
    fun skipRotate(): Boolean {
        val count = AppSettings.getRotateCount(context)
        val time = AppSettings.getLastRotateTime(context)
        val curTime = System.currentTimeMillis()
        Logger.log(TAG, "rotate: cur = $count, max = ${maxRotateCount}")
        return DateUtils.isSameDay(time, curTime) && count >= maxRotateCount
    }

    fun recordRotate() {
        var count = AppSettings.getRotateCount(context)
        val time = AppSettings.getLastRotateTime(context)
        val curTime = System.currentTimeMillis()
        // The daily count starts over on a new day
        if (!DateUtils.isSameDay(time, curTime)) {
            count = 0
        }
        AppSettings.setRotateCount(context, count + 1)
        Logger.log(TAG, "recordRotate: ${AppSettings.getRotateCount(context)}")
        // The time is saved after the count, so the next same-day check treats this spin as part
        // of today.
        AppSettings.setLastRotateTime(context, curTime)
    }
}
