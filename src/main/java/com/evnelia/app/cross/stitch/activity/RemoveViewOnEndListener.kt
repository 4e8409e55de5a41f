/*
 * Removes a Lottie animation view from its parent FrameLayout as soon as the animator it listens
 * to ends, so each finished effect leaves the layout.
 */
package com.evnelia.app.cross.stitch.activity

import android.animation.Animator
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener

class RemoveViewOnEndListener(
    private val layout: FrameLayout,
    private val view: LottieAnimationView
) : AnimatorEndListener() {
    override fun onAnimationEnd(animation: Animator) {
        layout.removeView(view)
    }
}
