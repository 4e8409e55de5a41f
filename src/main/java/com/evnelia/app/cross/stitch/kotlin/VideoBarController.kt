/*
 * Drives a rewarded-video offer bar that slides in from the right, counts down, then slides out. A
 * `Handler` loop does the work: message 1 decides whether the bar should show or hide, and message
 * 3 hides it. `registerAndStartTimer` schedules the first check and subscribes to AdManager's load
 * and close notifiers; `unregisterAdListeners` undoes the subscription. After the bar expands, a
 * progress countdown runs, and its end calls `startCooldown`, which hides the bar and schedules
 * the next check. Clicking the bar shows a video; after a successful close, the reward is granted
 * and the next check is scheduled after `clickWait` seconds. The next check time lives in the
 * companion object, so all instances share it.
 */
package com.evnelia.app.cross.stitch.kotlin

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener
import com.evnelia.app.cross.stitch.ad.VideoAdListener
import com.evnelia.app.cross.stitch.config.WatchAdConfig
import com.evnelia.app.cross.stitch.widget.CircleProgressBar
import com.ixtafen.abstractadlib.AdEventCallback
import com.ixtafen.abstractadlib.AdManager
import com.ixtafen.abstractadlib.AdShowListener
import com.creative.cross.stitch.relaxing.game.cn.R
import kotlin.math.max

class VideoBarController(
    private val activity: Activity, private val videoBarView: View, private val barListener: VideoAdListener
) : AdShowListener, AdEventCallback, Handler.Callback {
    /**
     * The Handler binds to the Looper of the constructing thread, so construction needs a Looper
     * thread; every message lands in `handleMessage`.
     */
    private val handler = Handler(this)
    private var expandAnimator: ValueAnimator? = null
    private var progressAnimator: ValueAnimator? = null
    /**
     * `rewardPending` blocks message-1 checks while a rewarded video is on screen.
     */
    private var rewardPending = false
    /**
     * `rewardClicked` separates videos started from this bar from other rewarded videos.
     */
    private var rewardClicked = false

    companion object {
        /**
         * Holds an uptime in milliseconds, where 0 means never scheduled; being shared lets a new
         * controller respect a time set by an earlier one.
         */
        private var nextTriggerTime = 0L
    }

    init {
        videoBarView.setOnClickListener {
            onBarClick(it)
        }
    }

    private fun onBarClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Both flags are set only when the listener is ready and the video actually starts
        // showing.
        if (barListener.readyShowVideo() && RewardVideo.POPUP_COINS.showVideo(activity)) {
            rewardClicked = true
            rewardPending = true
        }
    }

    private fun requestRewardRefresh() {
        // A check is re-sent immediately only if a scheduled time exists and has already passed;
        // otherwise the delayed message 1 will fire on its own.
        if (nextTriggerTime < SystemClock.uptimeMillis() && nextTriggerTime != 0L) {
            handler.sendEmptyMessage(1)
        }
    }

    private fun collapseVideoBar() {
        progressAnimator?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
        // The bar slides from its current offset to its full measured width, which moves it off to
        // the right.
        val animator = ObjectAnimator.ofFloat(videoBarView, "translationX", videoBarView.translationX, videoBarView.measuredWidth.toFloat())
        animator.interpolator = DecelerateInterpolator(2f)
        animator.addListener(object : AnimatorEndListener() {
            override fun onAnimationEnd(animation: Animator) {
                // Visibility stays VISIBLE until the slide finishes, so checks that run during the
                // collapse still see a visible bar.
                videoBarView.visibility = View.INVISIBLE
                barListener.onVideoBarCollapse()
            }
        })
        animator.start()
    }

    private fun grantReward() {
        barListener.onReward()
        RewardVideo.POPUP_COINS.getReward()
        // Rescheduling happens after the listener and `RewardVideo` have handled the reward.
        grantRewardNow()
        val watchTimes = WatchAdConfig.instance.watchTimes
        watchTimes.c(watchTimes.b() + 1)
    }

    private fun grantRewardNow() {
        // Without a video bar, no next check is scheduled.
        if (!barListener.hasVideoBar()) return
        // Removing any pending message 1 keeps at most one scheduled check.
        handler.removeMessages(1)
        val wac = WatchAdConfig.instance
        wac.resetPairIndex()
        // `clickWait` is in seconds, so 30 puts the next check 30000 ms after now.
        nextTriggerTime = SystemClock.uptimeMillis() + wac.clickWait * 1000
        handler.sendEmptyMessageAtTime(1, nextTriggerTime)
    }

    private fun updateProgress(progressBar: CircleProgressBar, animation: ValueAnimator) {
        progressBar.progress = animation.animatedValue as Float
    }

    fun resetBar() {
        handler.removeMessages(1)
        // The hide is queued as message 3 rather than called directly, so it runs on the handler's
        // thread after current work.
        handler.sendEmptyMessage(3)
    }

    override fun handleMessage(msg: Message): Boolean {
        // 1: decide whether the bar should be shown, 3: hide the bar
        when (msg.what) {
            1 -> {
                // The message is consumed without any change while a reward video is pending.
                if (rewardPending) return true
                // When a rewarded video is available, the bar expands; if none is available and
                // the bar is visible, it collapses.
                if (barListener.hasVideoBar() && WatchAdConfig.instance.canWatch()) {
                    if (RewardVideo.AUTO_CHECK_POPUP_COINS.hasVideo()) {
                        expandVideoBar()
                    } else if (videoBarView.visibility == View.VISIBLE) {
                        collapseVideoBar()
                    }
                } else {
                    if (videoBarView.visibility == View.VISIBLE) {
                        // Cancelling the expand animation reaches `onAnimationCancel`, which
                        // collapses the bar; only a bar that is not animating collapses directly.
                        if (expandAnimator?.isRunning == true) {
                            expandAnimator?.cancel()
                        } else {
                            collapseVideoBar()
                        }
                    }
                }
            }
            3 -> {
                collapseVideoBar()
            }
        }
        return true
    }

    fun unregisterAdListeners() {
        AdManager.loadNotifier.removeListener(this)
        AdManager.closeNotifier.removeListener(this)
    }

    fun startCooldown() {
        handler.removeMessages(1)
        handler.sendEmptyMessage(3)
        // The pair duration is in seconds; 60 schedules the next check one minute later. The index
        // then advances, so the next cooldown uses the following pair.
        nextTriggerTime = SystemClock.uptimeMillis() + WatchAdConfig.instance.getCurrentPairDuration() * 1000
        WatchAdConfig.instance.advancePairIndex()
        handler.sendEmptyMessageAtTime(1, nextTriggerTime)
    }

    override fun onAdClose(isRewardedAds: Boolean, isReward: Boolean, isSuccess: Boolean, msg: String) {
        if (isReward) {
            if (rewardClicked && isRewardedAds) {
                // Posting defers the reward to a later handler turn instead of running it inside
                // the close callback.
                handler.post { grantReward() }
            } else {
                // Closes that are not from this bar's click only request a refresh; both flags are
                // cleared only when `isReward` is true.
                requestRewardRefresh()
            }
            rewardClicked = false
            rewardPending = false
        }
    }

    override fun onAdLoadFail(isRewardedAds: Boolean, isReward: Boolean, msg: String) {
        super<AdEventCallback>.onAdLoadFail(isRewardedAds, isReward, msg)
    }

    override fun onAdLoadSuccess(isRewardedAds: Boolean, isReward: Boolean, nativeAd: String) {
        // 激励广告是否加载成功
        if (isRewardedAds) {
            // A newly loaded rewarded ad causes an immediate check only if the scheduled time has
            // already passed.
            requestRewardRefresh()
        }
    }

    override fun onAdShow(isRewardedAds: Boolean, isReward: Boolean, nativeAd: String) {
        if(isRewardedAds) {
            // Any rewarded ad being shown, even one not started from this bar, marks a reward as
            // pending and hides the bar.
            rewardPending = true
            handler.removeMessages(1)
            handler.sendEmptyMessage(3)
        }
    }

    fun registerAndStartTimer(key: Int) {
        // `key` is in seconds, and `max` keeps a later shared time: with now at 10000 and `key` 5
        // the result is 15000, but an existing 40000 stays.
        nextTriggerTime = max(SystemClock.uptimeMillis() + key * 1000, nextTriggerTime)
        handler.sendEmptyMessageAtTime(1, nextTriggerTime)
        AdManager.loadNotifier.addListener(this)
        AdManager.closeNotifier.addListener(this)
    }

    private fun startCountdown() {
        // Without the progress view there is no countdown, so `startCooldown` is never reached
        // from here.
        val progressBar = videoBarView.findViewById<CircleProgressBar>(R.id.reward_progress) ?: return

        val d1 = WatchAdConfig.instance.getCurrentPairId()
        // A pair id of -1 sets the progress to -1 and skips the countdown, leaving the bar up
        // until another message arrives.
        if (d1 == -1) {
            progressBar.progress = -1f
            return
        }

        // Progress runs from 1 to 0 over `d1` seconds; a `d1` of 10 gives 10000 ms.
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.duration = d1 * 1000L
        animator.addUpdateListener { animation ->
            updateProgress(progressBar, animation)
        }
        animator.addListener(object : AnimatorEndListener() {
            override fun onAnimationEnd(animation: Animator) {
                // The end of the countdown hides the bar and schedules the next check.
                startCooldown()
            }
        })
        animator.start()
        progressAnimator = animator
    }

    private fun expandVideoBar() {
        // A bar that is already visible is left alone, so repeated checks do not restart the slide
        // or the countdown.
        if (videoBarView.visibility != View.VISIBLE) {
            barListener.onUpdateVideoBarContent(videoBarView)

            val animator = ObjectAnimator.ofFloat(
                videoBarView, "translationX", videoBarView.measuredWidth.toFloat(), 0f
            )
            animator.interpolator = DecelerateInterpolator(2f)
            animator.addListener(object : AnimatorEndListener() {
                override fun onAnimationCancel(animation: Animator) {
                    collapseVideoBar()
                }

                override fun onAnimationEnd(animation: Animator) {
                    barListener.onVideoBarExpand()
                    startCountdown()
                }
            })
            // The bar is made visible before the animation starts; the animator is kept so
            // `handleMessage` can cancel it mid-slide.
            videoBarView.visibility = View.VISIBLE
            animator.start()
            expandAnimator = animator
        }
    }


}
