/*
 * Shows a native ad in a full-screen dimmed dialog that the user can close only with its close
 * button, and only after a five-second countdown. The constructor inflates the layout, puts the ad
 * into its container and registers the dialog as a listener for the ad's events. The countdown
 * starts either when the ad reports it was shown or 2 seconds after construction, whichever comes
 * first. The listener registration lasts until the dialog is dismissed.
 */
package com.ixtafen.ad.custom

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixtafen.abstractadlib.AdEventCallback
import com.ixtafen.abstractadlib.BaseNativeAd
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.util.ThreadHelper

class InterstitialDialog(context: Context, private val adNotifier: BaseNativeAd): Dialog(context, R.style.InterstitialDialog), AdEventCallback  {
    /**
     * Guards startCountdown so the countdown runs once, even though both the ad-shown event and
     * the delayed post call it.
     */
    private var timerStarted = false
    private val timerView: TimerView
    private val timerText: TextView
    private val closeButton: View

    init {
        val contentView = layoutInflater.inflate(R.layout.dialog_interstitial, null, false)
        setContentView(contentView, ViewGroup.LayoutParams(-1, -1))

        timerView = contentView.findViewById(R.id.timer_view)
        timerText = contentView.findViewById(R.id.timer_text)
        closeButton = contentView.findViewById(R.id.close)
        closeButton.setOnClickListener(::onCloseClick)
        // Matches the 5 passed to timerView.start, so the text is correct before the first tick.
        timerText.text = "5"

        adNotifier.listeners.addListener(this)
        val adContainer: ViewGroup = contentView.findViewById(R.id.ad_container)
        // Full width with wrapped height, and all four edges tied to the parent (PARENT_ID is 0),
        // so the ad is centred in the container.
        val lp = ConstraintLayout.LayoutParams(-1, -2)
        lp.apply {
            topToTop = 0
            bottomToBottom = 0
            leftToLeft = 0
            rightToRight = 0
        }
        adNotifier.show(adContainer, lp)

        setCanceledOnTouchOutside(false)
        setOnKeyListener(::consumeKeyEvent)
        setOnDismissListener(::onDialogDismissed)
        // Starts the countdown even if onAdShow never fires, so the close button cannot stay
        // hidden forever.
        ThreadHelper.postDelayed(::onCountdownDelayElapsed, 2000L)
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * Undoes the registration made in init, so a dismissed dialog no longer receives ad events.
     */
    private fun onDialogDismissed(tmpD: DialogInterface) {
        adNotifier.listeners.removeListener(this)
    }

    private fun onCountdownDelayElapsed() {
        startCountdown()
    }

    /**
     * Returning true for every key consumes it, including Back, so the dialog cannot be cancelled
     * by keys.
     */
    private fun consumeKeyEvent(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return true
    }

    private fun startCountdown() {
        if (timerStarted) return
        timerStarted = true
        timerView.start(5, object : CountdownListener {
            override fun onTick(countdown: Int) {
                // Nonzero ticks only update the text. When the countdown reaches 0, the text is
                // hidden and the close button is shown instead.
                if (countdown != 0) {
                    timerText.text = countdown.toString()
                    return
                }

                timerText.visibility = View.INVISIBLE
                closeButton.visibility = View.VISIBLE
            }
        })
    }

    // - AdEventCallback
    override fun onAdShow(async: Boolean, cancel: Boolean, message: String?) {
        // The callback may arrive off the main thread, and startCountdown touches views and the
        // unsynchronised timerStarted flag.
        ThreadHelper.runOnUiThread({ startCountdown() })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is set before super.onCreate so the window is already full-screen when its
        // content is created.
        this.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
    }

    override fun show() {
        this.window?.let {
            // The decor view's minimum size is set to the screen's pixel size, and the -1
            // (MATCH_PARENT) width and height stop the dialog theme from shrinking the window.
            val topWidth = context.resources.displayMetrics.widthPixels
            val topHeight = context.resources.displayMetrics.heightPixels
            it.decorView.setPadding(0, 0, 0, 0)
            it.decorView.minimumWidth = topWidth
            it.decorView.minimumHeight = topHeight
            it.attributes?.apply {
                this.flags = this.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                width = -1
                height = -1
                this.horizontalMargin = 0f
                this.verticalMargin = 0f
                dimAmount = 0.7f   //半透明
                    it.attributes = this
                }
        }
        super.show()
    }
}
