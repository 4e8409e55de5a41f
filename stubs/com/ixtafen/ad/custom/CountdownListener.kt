// Publisher helper (ad library, custom views): listener of TimerView's countdown.
package com.ixtafen.ad.custom

/**
 * Ticks of a TimerView: the seconds left, down to 0.
 */
interface CountdownListener {
    fun onTick(countdown: Int)
}
