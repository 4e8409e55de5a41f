/*
 * Shows a blocking loading dialog with a Lottie animation that can't be closed by touching outside
 * or by key presses. Dismissing it records the dismissal and stops the animation if it is still
 * running.
 */
package com.evnelia.app.cross.stitch.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.creative.cross.stitch.relaxing.game.cn.R

class AdLoadingDialog(context: Context) : BaseDialog(context) {
    private var dismiss = false

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_ad_loading, null, false)
        val countdown = view.findViewById<TextView?>(R.id.countdown)
        val lottieLoading = view.findViewById<LottieAnimationView>(R.id.lottie_loading)
        // Runs on any dismissal and stops a running animation, so it does not keep playing after
        // the dialog is gone.
        setOnDismissListener {
            dismiss = true
            if (lottieLoading.isAnimating) {
                lottieLoading.cancelAnimation()
            }
        }
        setCanceledOnTouchOutside(false)
        // Consume every key event so the dialog cannot be closed with back
        setOnKeyListener { _, _, _ -> true }
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the content is sized to the inflated
        // layout in both directions.
        addContentView(view, ViewGroup.LayoutParams(-2, -2))
    }
}
