// Publisher helper (ad library, custom views): the countdown view of the interstitial dialog.
package com.ixtafen.ad.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Counts down once a second: start(5, l) calls l.onTick with 4, 3, 2, 1 and 0.
 */
class TimerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun start(seconds: Int, listener: CountdownListener) {
        if (seconds <= 0) return
        postDelayed({
            listener.onTick(seconds - 1)
            start(seconds - 1, listener)
        }, 1000L)
    }
}
