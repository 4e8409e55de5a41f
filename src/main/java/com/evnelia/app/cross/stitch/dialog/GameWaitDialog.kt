/*
 * Shows a modal wait screen with a countdown, then a loading animation, then attempts at an
 * interstitial ad. The constructor builds the view and starts a once-per-second tick on its own
 * handler. handleMessage drives every state change from that tick. The dismiss listener ends the
 * loop by setting a flag that the next tick checks. Tapping the view closes the dialog only until
 * the loading phase begins.
 */
package com.evnelia.app.cross.stitch.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.kotlin.Interstitial
import com.ixtafen.abstractadlib.AdManager

/**
 * 进入游戏等待界面
 */
@Suppress("DEPRECATION")
class GameWaitDialog(private val activity: Activity) : Dialog(activity, R.style.Dialog),
    Handler.Callback {
    /**
     * Handler(Callback) binds to the looper of the thread that constructs the dialog, so ticks run
     * on that thread and are passed to handleMessage.
     */
    private val handler = Handler(this)
    /**
     * Seconds left: it goes 5, 4, 3, 2, 1, then 0 for the loading phase, then below zero while ad
     * attempts repeat.
     */
    private var countdown = 5
    private var dismissable = true
    private val countdownView: TextView
    private val loadingView: LottieAnimationView
    private val msgView: TextView
    private val msg2View: TextView
    /**
     * Set on dismiss so that a tick still queued afterwards stops without rescheduling.
     */
    private var dismissed = false

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_game_wait, null, false)
        view.setOnClickListener { dismissOnClick(it) }
        countdownView = view.findViewById(R.id.countdown)
        msgView = view.findViewById(R.id.msg)
        msg2View = view.findViewById(R.id.msg_2)
        loadingView = view.findViewById(R.id.lottie_loading)
        countdownView.text = countdown.toString()
        // The first tick arrives one second after construction, not after show().
        handler.sendEmptyMessageDelayed(0, 1000)
        countdownView.visibility = View.VISIBLE
        loadingView.visibility = View.INVISIBLE
        setOnDismissListener { onDialogDismissed(it) }
        addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun dismissOnClick(view: View) {
        if (dismissable) {
            dismiss()
        }
    }

    private fun onDialogDismissed(di: DialogInterface) {
        dismissed = true
        if (loadingView.isAnimating) {
            loadingView.cancelAnimation()
        }
    }

    private fun setFullscreen() {
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    private fun dismissAfterAd() {
        AdManager.dismissInterstitial()
    }

    /**
     * Returning true consumes the key, so every key except Back is swallowed; Back is left
     * unconsumed for the dialog's default handling.
     */
    private fun consumeKey(di: DialogInterface, i: Int, keyEvent: KeyEvent): Boolean {
        return i != KeyEvent.KEYCODE_BACK
    }

    override fun handleMessage(message: Message): Boolean {
        when (message.what) {
            0 -> {
                if (dismissed) {
                    return true
                }
                // Pre-decrement: starting from 5, the first tick shows 4 and the fifth tick
                // reaches 0.
                if (--countdown > 0) {
                    countdownView.text = countdown.toString()
                } else if (countdown == 0) {
                    msgView.setText(R.string.ad_loading)
                    countdownView.visibility = View.INVISIBLE
                    loadingView.visibility = View.VISIBLE
                    msg2View.visibility = View.INVISIBLE
                    // From the loading phase on, neither outside touches nor taps on the view
                    // close the dialog.
                    setCanceledOnTouchOutside(false)
                    setOnKeyListener { di, keyCode, e -> consumeKey(di, keyCode, e) }
                    dismissable = false
                } else {
                    // Reached on the sixth tick and every later one until the ad shows; countdown
                    // keeps dropping below zero meanwhile.
                    if (Interstitial.GAME_WAIT.showInterstitial(activity, true)) {
                        AdManager.dismissInterstitial()
                        AdManager.setInterstitialDialog(this)
                        // The tick loop ends here without rescheduling; three seconds later
                        // AdManager.dismissInterstitial is called again.
                        handler.postDelayed({ dismissAfterAd() }, 3000)
                        return true
                    }
                }
                handler.sendEmptyMessageDelayed(0, 1000)
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen()
        super.onCreate(savedInstanceState)
    }

    /**
     * Clears the decor padding and sets a 0.7 dim before the window appears; window!! assumes the
     * dialog has a window at this point.
     */
    override fun show() {
        window?.decorView?.setPadding(0, 0, 0, 0)
        val window = window!!
        val params: WindowManager.LayoutParams = window.attributes
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND
        params.dimAmount = 0.7f
        window.attributes = params
        super.show()
    }
}
