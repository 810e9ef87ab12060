package core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.pm.PackageInfoCompat

/**
 * The app's settings: one SharedPreferences store, "app_settings", for every screen. Each value has
 * one key, whichever name a screen reads or writes it under.
 */
object AppSettings {
    val instance get() = this

    private fun store(context: Context = CommonEnv.getContext()): SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun long(context: Context, key: String) = store(context).getLong(key, 0L)
    private fun putLong(context: Context, key: String, value: Long) = store(context).edit().putLong(key, value).apply()
    private fun int(context: Context, key: String) = store(context).getInt(key, 0)
    private fun putInt(context: Context, key: String, value: Int) = store(context).edit().putInt(key, value).apply()
    private fun flag(key: String, context: Context = CommonEnv.getContext()) = store(context).getBoolean(key, false)
    private fun putFlag(key: String, value: Boolean, context: Context = CommonEnv.getContext()) =
        store(context).edit().putBoolean(key, value).apply()

    // First-run guides: the disguise guide has been offered.
    var disguiseGuideShown: Boolean
        get() = flag("disguise_guide_shown")
        set(value) = putFlag("disguise_guide_shown", value)

    fun setFlag(flag: Boolean) {
        disguiseGuideShown = flag
    }

    // Browser.
    /** True once, on the first visit to the browser's home. */
    fun shouldShowGuide(context: Context) = !flag("browser_guide_shown", context).also { putFlag("browser_guide_shown", true, context) }

    /** The version code that the app was first started with. */
    fun firstVersionCode(context: Context): Long {
        if (long(context, "first_version_code") == 0L) {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            putLong(context, "first_version_code", PackageInfoCompat.getLongVersionCode(info))
        }
        return long(context, "first_version_code")
    }

    fun isBrowserNavGuideShown(context: Context) = flag("browser_nav_guide_shown", context)
    fun setBrowserNavGuideShown(context: Context) = putFlag("browser_nav_guide_shown", true, context)
    fun isDefShortcutCreated(context: Context) = flag("def_shortcut_created", context)
    fun setDefShortcutCreated(context: Context) = putFlag("def_shortcut_created", true, context)

    // Downloads: each account's default folder (0 = none yet).
    fun getDefaultFolderId(context: Context, accountId: Long) = long(context, "default_folder_$accountId")
    fun saveDefaultFolderId(context: Context, accountId: Long, id: Long) = putLong(context, "default_folder_$accountId", id)

    // Lucky wheel: spins today, and the time of the automatic check-in pop-up.
    fun getRotateCount(context: Context) = int(context, "rotate_count")
    fun setRotateCount(context: Context, count: Int) = putInt(context, "rotate_count", count)
    fun getLastRotateTime(context: Context) = long(context, "last_rotate_time")
    fun setLastRotateTime(context: Context, time: Long) = putLong(context, "last_rotate_time", time)
    fun lastCheckInTime(context: Context) = long(context, "check_in_popup_time")
    fun saveCheckInTime(context: Context) = putLong(context, "check_in_popup_time", System.currentTimeMillis())

    // Daily check-in: the streak and the time of the last check-in.
    fun getCheckInDays(context: Context) = int(context, "check_in_days")
    fun setCheckInDays(context: Context, days: Int) = putInt(context, "check_in_days", days)
    fun getLastCheckTime(context: Context) = long(context, "last_check_time")
    fun setLastCheckTime(context: Context, time: Long) = putLong(context, "last_check_time", time)

    // Redeem: expiry times of what credits bought, and this month's redeem count.
    fun getAccountExpireTime(context: Context) = long(context, "account_expire_time")
    fun setAccountExpireTime(context: Context, time: Long) = putLong(context, "account_expire_time", time)
    fun getPremiumExpireTime(context: Context) = long(context, "premium_expire_time")
    fun setPremiumExpireTime(context: Context, time: Long) = putLong(context, "premium_expire_time", time)
    fun getRedeemCount(context: Context) = int(context, "redeem_count")
    fun setRedeemCount(context: Context, count: Int) = putInt(context, "redeem_count", count)
    fun getLastRedeemTime(context: Context) = long(context, "last_redeem_time")
    fun setLastRedeemTime(context: Context, time: Long) = putLong(context, "last_redeem_time", time)
    fun hasExpireFlag(context: Context) = flag("expire_flag", context)
    fun setExpireFlag(context: Context, flag: Boolean) = putFlag("expire_flag", flag, context)
    /** The account status that the redeem server check last returned (its blocked code). */
    fun getAccountStatus(context: Context) = int(context, "account_status")
    fun setAccountStatus(context: Context, status: Int) = putInt(context, "account_status", status)

    // Credits: the balance, and how many invitees it has been paid for.
    fun getCredits(context: Context) = int(context, "credits")
    fun setCredits(context: Context, credits: Int) = putInt(context, "credits", credits)
    fun getInviteCount(context: Context) = int(context, "invite_count")
    fun setInviteCount(context: Context, count: Int) = putInt(context, "invite_count", count)

    // VPN: the permission and its times, the user's auto-connect (on until closed, with the time it
    // was closed), its expiry, and access cleared for users who never gave the permission.
    private fun vpnTime(key: String) = long(CommonEnv.getContext(), key)
    private fun setVpnTime(key: String, time: Long) = putLong(CommonEnv.getContext(), key, time)
    fun hasVpnPermission() = flag("vpn_permission")
    fun setVpnPermission(granted: Boolean) = putFlag("vpn_permission", granted)
    fun isVpnReady() = hasVpnPermission()
    fun getFirstRequestTime() = vpnTime("vpn_first_request_time")
    fun setFirstRequestTime(time: Long) = setVpnTime("vpn_first_request_time", time)
    fun getAgreePermissionTime() = vpnTime("vpn_agree_permission_time")
    fun setAgreePermissionTime(time: Long) = setVpnTime("vpn_agree_permission_time", time)
    fun isUserAutoConnect() = !flag("vpn_auto_connect_closed")
    fun setUserAutoConnect(on: Boolean) = putFlag("vpn_auto_connect_closed", !on)
    fun isAutoConnectEnabled() = isUserAutoConnect()
    fun getCloseTime() = vpnTime("vpn_auto_link_close_time")
    fun setAutoLinkCloseTime(time: Long) = setVpnTime("vpn_auto_link_close_time", time)
    fun isAutoLinkExpired() = flag("vpn_auto_link_expired")
    fun setAutoLinkExpired(expired: Boolean) = putFlag("vpn_auto_link_expired", expired)
    fun isAccessCleared() = flag("vpn_access_cleared")
    fun setAccessCleared(cleared: Boolean) = putFlag("vpn_access_cleared", cleared)
}
