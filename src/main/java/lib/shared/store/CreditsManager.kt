package lib.shared.store

import core.AppSettings
import core.CommonEnv

/**
 * The credits balance of the lucky wheel, kept in the app's settings: won on the wheel, by
 * check-in, reward videos and invites, and spent on redeeming.
 */
object CreditsManager {
    private val context get() = CommonEnv.getContext()

    fun getCurrentCredits() = AppSettings.getCredits(context)

    /** How many invitees have been paid for. */
    fun getInviteCount() = AppSettings.getInviteCount(context)

    /** Records [inviteCount] invitees as paid for, with the balance that pays them. */
    @Synchronized
    fun updateInviteCredits(inviteCount: Int, newCredits: Int) {
        AppSettings.setInviteCount(context, inviteCount)
        AppSettings.setCredits(context, newCredits)
    }

    @Synchronized
    fun addCredits(count: Int) = AppSettings.setCredits(context, getCurrentCredits() + count)

    @Synchronized
    fun spend(count: Int) = AppSettings.setCredits(context, getCurrentCredits() - count)
}
