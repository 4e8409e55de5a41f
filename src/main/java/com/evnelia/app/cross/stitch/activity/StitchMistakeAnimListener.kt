/*
 * Shows a view while its animation runs and hides it at the end unless stayVisible is set. When
 * the view is the activity's mistakeText, the end either hides the remain display or refreshes the
 * unpick control and the remain count.
 */
package com.evnelia.app.cross.stitch.activity

import android.animation.Animator
import android.view.View
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener

class StitchMistakeAnimListener(
    private val view: View,
    private val stayVisible: Boolean,
    private val activity: StitchActivity
) : AnimatorEndListener() {
    override fun onAnimationStart(animation: Animator) {
        view.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animator) {
        if (!stayVisible) view.visibility = View.INVISIBLE
        if (view === activity.mistakeText) {
            if (stayVisible) activity.hideRemain()
            else {
                val errorCount = activity.stitchView.errorCount
                // With no errors left, the unpick control is deactivated.
                if (errorCount == 0) activity.unpickAllView.isActivated = false
                val remainCount = activity.stitchView.remainCount
                // Only counts from 1 to 99 are passed on; zero, or 100 and above, leave the
                // display untouched here.
                if (remainCount in 1..99) activity.onUpdateRemain(remainCount)
            }
        }
    }
}
