/*
 * Runs a lucky-wheel page where the GO button spins the wheel image to an angle supplied by the
 * view model, and the end of the spin opens a reward dialog that adds credits when dismissed. The
 * check-in, invite and redeem entries call setHaveAction, and every entry except the reward video
 * returns early while isLottery is true. Lifecycle callbacks pause and resume a spin and restart
 * the pulsing GO button. A finished reward video only sets isGainRewardVideo, and onResume turns
 * that flag into a reward dialog. View-model events bound in onCreate keep the credits and
 * invite-count labels current.
 */
package com.valvatec.page.wheel

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.lifecycle.lifecycleScope
import com.pelvobex.cal.privacy.R
import com.valvatec.common.ui.BaseFragment
import com.valvatec.logic.ShareHelper
import lib.app.ads.InterstitialAdManager
import com.valvatec.common.onSingleClick
import app.lib.helper.data.time.common.checkin.CheckInHelper
import app.common.support.logging.core.output.Logger
import shared.NetworkUtils
import common.ToastUtil
import core.AppSettings
import core.Analytics
import kotlinx.android.synthetic.main.fragment_lucky_wheel.*
import kotlinx.coroutines.Job
import kotlin.math.pow
import kotlin.math.roundToInt

class LuckyWheelFragment : BaseFragment<LuckyWheelVM>() {

    /**
     * Holds the most recent spin, so onStop can pause it while it runs and onStart can resume it.
     */
    private var rotateAnimator: ValueAnimator? = null
    private var goAnimator: ValueAnimator? = null

    /**
     * The coroutine that shows the reward ad; setHaveAction cancels it, so starting a spin,
     * check-in, redeem or share abandons a pending ad and hides its spinner.
     */
    private var rewardVideoJob: Job? = null

    /**
     * 设置一次行为：转动/打开签到/视频/邀请好友/兑换
     */
    private var haveAction = false

    /**
     * 是否在抽奖动画中，抽奖动画中不允许转动和跳转页面
     */
    private var isLottery = false

    /**
     * 是否已获得激励视频奖励，onResume 时发放积分
     */
    private var isGainRewardVideo = false

    override fun layoutId() = R.layout.fragment_lucky_wheel

    override fun getNavigateId() = R.id.luckyWheelFragment

    override fun pageName() = "LuckyWheel"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The reward-video label shows 50, the same amount onResume passes to the reward dialog.
        tv_watch_video_reward.text = getString(R.string.credits_add, "50")
        btn_invite_friend.text = getString(R.string.credits_add, "1000")
        btn_check_in.text = getString(R.string.check_in_credits, "50", "100")
        credits_value.text = vm().getCurrentCredits().toString()
        tv_success_invited.text = getString(R.string.successful_invited, vm().getInviteCount())
        tv_credits_cost.text = getString(R.string.credits_cost, RedeemVM.AWARD_MONTHLY_VIP)
        iv_back.onSingleClick {
            Analytics.trackUserAction("close", "home_page", credits = vm().getCurrentCredits())
            super.onBackPressed()
        }
        btn_go.onSingleClick {
            showLotteryAnimator()
        }
        layout_credits.onSingleClick {
            toRedeemPage()
        }
        card_vip.onSingleClick {
            toRedeemPage()
        }
        layout_watch_video.onSingleClick {
            showRewardVideo()
        }
        layout_check_in.onSingleClick {
            showCheckInDialog(true)
        }
        layout_invite.onSingleClick {
            shareApp()
        }
        Analytics.trackUserAction("imp", "home_page")
    }

    override fun onStart() {
        super.onStart()
        vm().getInviteList()
        showGoAnimatorIfNeed()
        // A spin paused by onStop goes on.
        rotateAnimator?.resume()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the dialog is shown, so each earned video produces one dialog
        // even if onResume runs again.
        if (isGainRewardVideo) {
            isGainRewardVideo = false
            showRewardInfoDialog(50, "watch_a_video", false)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Analytics.trackUserAction("close", "home_page", credits = vm().getCurrentCredits())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm().bindVmEventHandler(this, "event_credits_change") {
            credits_value.text = it.toString()
            Logger.log("LuckyWheel", "creditsChange: credits = $it")
        }
        vm().bindVmEventHandler(this, "net_finish") { inviteNum ->
            tv_success_invited.text = getString(R.string.successful_invited, inviteNum)
        }

        // Waits until the fragment is first resumed, so the automatic check-in dialog opens only
        // once the page is in front.
        lifecycleScope.launchWhenResumed {
            showCheckInDialogIfNeed()
        }
        InterstitialAdManager.preload("lucky_spin_rewardvideo")
        InterstitialAdManager.setFlag("lucky_spin_interstitial", true)
    }

    override fun onStop() {
        super.onStop()
        // Animations stop while the page is not visible: a spin pauses, and onStart resumes it
        // and restarts the pulse.
        rotateAnimator?.let { if (it.isRunning) it.pause() }
        cancelGoAnimator()
    }

    override fun onDestroy() {
        super.onDestroy()
        InterstitialAdManager.release("lucky_spin_rewardvideo")
    }

    /**
     * Records the action and resets any reward-video loading, cancelling its job and restoring the
     * label.
     */
    private fun setHaveAction(haveAction: Boolean) {
        this.haveAction = haveAction
        rewardVideoJob?.cancel()
        stopLoading()
    }

    /**
     * 点击转转
     */
    private fun showLotteryAnimator() {
        // A second tap during a spin, no network, or a reached spin limit all leave the wheel
        // untouched.
        if (isLottery || !checkNetwork()) return
        if (vm().skipRotate()) {
            ToastUtil.show(requireContext(), R.string.rotate_reach_limit)
            return
        }


        cancelGoAnimator()

        isLottery = true
        setHaveAction(true)

        val rotationInfo = vm().getRotationInfo()
        // Starts from the current angle reduced to one turn, e.g. a rotation of 1085.4 rounds to
        // 1085 and becomes 5, so successive spins do not accumulate huge angles.
        val lastRotation =
            (img_wheel.rotation.roundToInt() % 360).toFloat()
        // Only the first value is the base end angle; the second feeds getTargetAddRotation and
        // the 0-credit check, and the third is the credit amount for a landing of exactly 360.
        val endRotation: Float = rotationInfo.first.toFloat()
        Logger.log(
            "LuckyWheel",
            "showLotteryAnimator: last = $lastRotation, end = $endRotation"
        )
        val animator: ValueAnimator = ValueAnimator
            .ofFloat(lastRotation, endRotation)
        // Shared by the evaluator and the end listener; -1 means not yet computed, and it is
        // fetched once on the first frame past 95% progress.
        var landedRotation = -1
        animator.interpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1f)
        animator.setEvaluator(object : TypeEvaluator<Float?> {
            override fun evaluate(fraction: Float, startValue: Float?, endValue: Float?): Float {
                var targetRotation: Float = endValue as Float
                // For the last 5% an extra offset of landedRotation % 360 is eased in by the
                // square of local progress, e.g. with landedRotation 390 the offset is 30 and at
                // fraction 0.975 the target grows by 30 × 0.25 = 7.5; at fraction 1 the full
                // offset is added, and a landing of 360 adds nothing.
                if (fraction > 0.95f) {
                    if (landedRotation == -1) {
                        landedRotation = vm().getTargetAddRotation(rotationInfo.second)
                    }
                    // 接近结束时追加落点偏移，按进度平方缓入
                    targetRotation += (landedRotation % 360) *
                            (((fraction - 0.95f) / 0.05f).toDouble().pow(2.0)).toFloat()
                }
                // Plain linear interpolation toward a target that may move near the end, so the
                // wheel stops at end angle plus offset.
                return (startValue as Float) + fraction * (targetRotation - startValue)
            }
        })

        // Once the view is destroyed the synthetic img_wheel is null, and the spin is cancelled
        // instead of touching it.
        animator.addUpdateListener {
            val imgWheel = img_wheel
            if (imgWheel != null) {
                imgWheel.rotation = it.animatedValue as Float
            } else {
                animator.cancel()
            }
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // Android also calls onAnimationEnd after cancel(), so this also runs when a spin is
            // cancelled because the view is gone.
            override fun onAnimationEnd(animation: Animator) {
                isLottery = false
                // Branches are checked in order: exactly 360 pays the third value, a landing equal
                // to the second value pays 0, and any other landing pays 10.
                val credits = when {
                    landedRotation == 360 -> rotationInfo.third
                    landedRotation == rotationInfo.second -> 0
                    else -> 10
                }
                Logger.log("LuckyWheel", "showLotteryAnimator: credits = $credits")
                // A positive payout is reported as the interstitial-aware case, and hadAd marks
                // the 360 landing.
                showRewardInfoDialog(credits, "lucky_spin", credits > 0, landedRotation == 360)
                // The spin is recorded before showGoAnimatorIfNeed, so a spin that reaches the
                // limit also stops the pulse.
                vm().recordRotate()

                showGoAnimatorIfNeed()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
        animator.duration = vm().rotateDuration.toLong()
        rotateAnimator = animator
        InterstitialAdManager.setFlag("lucky_spin_interstitial", true)
        Analytics.trackUserAction("click_go")
    }

    /**
     * [credits] 奖励积分
     * [isRewardVideo] 区分是抽奖/奖励视频引发的事件
     */
    private fun showRewardInfoDialog(
        credits: Int,
        source: String,
        isRewardVideo: Boolean,
        hadAd: Boolean? = null
    ) {
        // If the page is not resumed, nothing is shown and, because credits are added only on
        // dismiss, nothing is credited.
        if (!isResumed) return
        RewardInfoDialog().setCredits(credits)
            .setDismissCallback {
                // Credits are granted only when the dialog closes, not when it opens.
                vm().addCredits(credits)
                if (isRewardVideo) {
                    // Reads the interstitial flag before it is set back to true two lines below,
                    // so analytics records the value current at close.
                    val canShow = InterstitialAdManager.getFlag("lucky_spin_interstitial", true)
                    Analytics.trackUserAction("close", "reward_dialog", source, canShow)
                } else {
                    Analytics.trackUserAction("close", "reward_dialog", source)
                }
                InterstitialAdManager.setFlag("lucky_spin_interstitial", true)
            }.show(childFragmentManager, "RewardInfoDialog")
        Analytics.trackUserAction("imp", "reward_dialog", source, hadAd = hadAd, credits = credits)
    }

    /**
     * 显示签到弹窗，[isBtnClick] 为用户点击时需先检查网络
     */
    private fun showCheckInDialog(isBtnClick: Boolean) {
        // Only a user tap needs the network check; the automatic dialog opens offline too.
        if (isLottery || (isBtnClick && !checkNetwork())) return
        setHaveAction(true)

        CheckInDialog().setCheckInCallback {
            showRewardInfoDialog(it, "check_in", true)
        }.show(childFragmentManager, "CheckInDialog")
        InterstitialAdManager.setFlag("lucky_spin_interstitial", true)
        if (isBtnClick) {
            Analytics.trackUserAction("click_check")
        }
    }

    /**
     * 初始化时，是否要自动显示签到框
     */
    private fun showCheckInDialogIfNeed() {
        // The check-in time is saved as soon as the dialog is shown, so the automatic dialog
        // appears at most once per check-in period whether or not the user completes it.
        if (!CheckInHelper.isCheckedIn(AppSettings.lastCheckInTime(requireContext()))) {
            showCheckInDialog(false)
            AppSettings.saveCheckInTime(requireContext())
        }
    }

    private fun toRedeemPage() {
        if (isLottery || !checkNetwork()) return
        setHaveAction(true)
        navigate(R.id.action_to_redeemFragment)
        Analytics.trackUserAction("click_redeem")
    }

    private fun stopLoading() {
        tv_watch_video_reward.visibility = View.VISIBLE
        video_loading.visibility = View.GONE
        video_loading.clearAnimation()
    }

    private fun showLoading() {
        tv_watch_video_reward.visibility = View.GONE
        video_loading.visibility = View.VISIBLE
        val rotateAnim: Animation =
            AnimationUtils.loadAnimation(activity, R.anim.rotate_360)
        rotateAnim.interpolator = PathInterpolatorCompat.create(0.42f, 0.1f, 0.58f, 0.9f)
        video_loading.startAnimation(rotateAnim)
    }

    private fun showRewardVideo() {
        if (isLottery || !checkNetwork()) return
        // Runs only while resumed; the spinner stays until showRewardAd returns, and the reward
        // callback merely sets the flag that onResume consumes.
        rewardVideoJob = lifecycleScope.launchWhenResumed {
            showLoading()
            InterstitialAdManager.showRewardAd(requireActivity(), "lucky_spin_rewardvideo", "spin_reward") {
                isGainRewardVideo = true
            }
            stopLoading()
            rewardVideoJob = null
        }

        // Logs whether the ad was already loaded at tap time, independent of the coroutine above.
        Analytics.trackUserAction("click_watch", adReady = InterstitialAdManager.isLoaded("lucky_spin_rewardvideo"))
    }

    private fun shareApp() {
        if (isLottery) return
        setHaveAction(true)
        ShareHelper.share(requireActivity())
        Analytics.trackUserAction("click_invite")
    }

    private fun showGoAnimatorIfNeed() {
        // Once the view model reports the spin limit, the GO button stays still.
        if (vm().skipRotate()) return
        // Cancels any earlier pulse first so only one infinite animator drives the button.
        cancelGoAnimator()
        //缩放动画
        val propertyValuesHolderX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.15f, 1f)
        val propertyValuesHolderY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.15f, 1f)
        val goAnim = ObjectAnimator.ofPropertyValuesHolder(
            btn_go, propertyValuesHolderX, propertyValuesHolderY
        ).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = PathInterpolatorCompat.create(0.42f, 0.1f, 0.58f, 0.9f)
        }
        goAnim.start()
        goAnimator = goAnim
    }

    private fun cancelGoAnimator() {
        goAnimator?.cancel()
        // Cancelling leaves the button at whatever mid-pulse scale it had, so the scale is reset
        // to 1.
        btn_go.scaleX = 1f
        btn_go.scaleY = 1f
    }

    private fun checkNetwork(): Boolean {
        if (NetworkUtils.isNetworkAvailable(context)) {
            return true
        }
        // When offline, an error dialog is shown and the caller gets false.
        RedeemProcessDialog().setDialogStyle(RedeemProcessDialog.STYLE_ERROR).show(childFragmentManager)
        Analytics.trackUserAction("imp", "net_error_dialog", "home_page")
        return false
    }
}
