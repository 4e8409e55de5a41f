/*
 * Runs a temporary image that flies into the stitch list. The image is shown when the animation
 * starts. When it ends, the matching list item is refreshed, and the image is taken off the root
 * layout 200 ms later.
 */
package com.evnelia.app.cross.stitch.activity

import android.animation.Animator
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener
import com.creative.cross.stitch.relaxing.game.cn.R

class StitchFlyInAnimListener(
    private val imageView: ImageView,
    private val activity: StitchActivity,
    private val index: Int
) : AnimatorEndListener() {

    override fun onAnimationStart(animation: Animator) {
        imageView.visibility = View.VISIBLE
        // The image becomes visible but fully transparent, so it only shows as far as the animator
        // raises its alpha.
        imageView.alpha = 0f
    }

    override fun onAnimationEnd(animation: Animator) {
        activity.mRecyclerView.updateItem(index)
        // Removal is posted with a delay rather than done at once, so the image stays briefly
        // after the item updates.
        activity.mHandler.postDelayed({ removeImageView(activity, imageView) }, 200L)
    }

    private fun removeImageView(activity: StitchActivity, imageView: ImageView) {
        activity.findViewById<FrameLayout>(R.id.root).removeView(imageView)
    }
}
