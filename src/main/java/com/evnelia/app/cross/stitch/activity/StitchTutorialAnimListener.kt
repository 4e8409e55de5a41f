/*
 * Shows the control view when its animation starts. At the end it clears the activity's loading
 * flag and takes one next step: it sends message 15, opens the tutorial dialog, or resets the
 * timer.
 */
package com.evnelia.app.cross.stitch.activity

import android.animation.Animator
import android.view.View
import android.widget.FrameLayout
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener
import com.evnelia.app.cross.stitch.dialog.TutorialDialog
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.creative.cross.stitch.relaxing.game.cn.R

class StitchTutorialAnimListener(private val activity: StitchActivity) : AnimatorEndListener() {
    override fun onAnimationStart(animation: Animator) {
        activity.controlView.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animator) {
        activity.loading = false
        // State bit 1 takes priority over the tutorial check.
        if (activity.state.hasState(1L)) {
            activity.mHandler.sendEmptyMessage(15)
        } else if (AppSettings.recordState.hasState(1024L, null)) {
            val context = activity
            val root = context.findViewById<FrameLayout>(R.id.root)
            val dialog = TutorialDialog(context, root)
            // The activity receives the dialog's show and dismiss callbacks, and its timer is
            // cleared once the dialog is shown.
            dialog.addOnShowListener(context)
            dialog.addOnDismissListener(context)
            dialog.show()
            context.clearTimer()
            // The mask 1023L.inv() has every bit set except the low ten, so it covers bit 1024
            // tested above.
            AppSettings.recordState.removeFlag(1023L.inv())
        } else activity.resetTimer()
    }
}
