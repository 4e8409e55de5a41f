/*
 * Shows one ATBannerView inside a given root view. The constructor sizes the view from the screen
 * width, attaches it, starts the first load and hides it. After that, onShow and onHide toggle its
 * visibility and the isShown flag. SDK callbacks arrive through a listener proxy and feed the
 * inherited logging helpers. Layout params depend on the root's type: ConstraintLayout,
 * FrameLayout, or any other ViewGroup.
 */
package com.ixtafen.ad

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.anythink.banner.api.ATBannerListener
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.proxy.builder.ATBannerListenerProxyBuilder

class BannerAd(activity: Activity, rootView: ViewGroup) : com.ixtafen.abstractadlib.BannerAd(activity, rootView), ATBannerListener {
    private val bannerView: ATBannerView
    /**
     * True between onShow and onHide; onBannerLoaded calls trackAdjust only while this is set.
     */
    private var isShown: Boolean = false

    override fun destroy() {
        hide()
        bannerView.destroy()
    }

    override fun onHide() {
        bannerView.visibility = View.GONE
        isShown = false
    }

    override fun load() {
        bannerView.loadAd()
    }

    override fun onBannerClicked(adInfo: ATAdInfo?) {
        val network = AdNetworkMapper.mapNetwork(adInfo?.networkFirmId)
        logClick(network)
    }

    override fun onBannerClose(adInfo: ATAdInfo?) {
    }

    override fun onBannerFailed(adError: AdError?) {
        logError(null)
    }

    override fun onBannerLoaded() {
        logShow(null)
        if (isShown) {
            trackAdjust(null)
        }
    }

    override fun onBannerAutoRefreshed(adInfo: ATAdInfo?) {
    }

    override fun onBannerAutoRefreshFail(adError: AdError?) {
    }

    override fun onBannerShow(adInfo: ATAdInfo?) {
    }

    override fun onShow(gravity: Int) {
        val rootView = rootView
        // Reuses the params created in init and changes only their placement fields, so the width
        // and height are kept; each cast relies on init having built params for the same root
        // type.
        val params: ViewGroup.LayoutParams = if (rootView is androidx.constraintlayout.widget.ConstraintLayout) {
            (bannerView.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams).apply {
                when(gravity) {
                    Gravity.TOP -> {
                        topToTop = androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
                        // The chosen vertical edge is tied to the parent and the opposite one is
                        // set to -1; gravities other than TOP and BOTTOM leave the constraints
                        // unchanged.
                        bottomToBottom = -1
                    }
                    Gravity.BOTTOM -> {
                        topToTop = -1
                        bottomToBottom = androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
                    }
                }
            }
        } else if (rootView is FrameLayout) {
            (bannerView.layoutParams as FrameLayout.LayoutParams).apply {
                this.gravity = gravity
            }
        } else {
            bannerView.layoutParams
        }
        bannerView.layoutParams = params
        bannerView.visibility = View.VISIBLE
        isShown = true
    }

    init {
        bannerView = ATBannerView(activity)
        val wPixels = activity.resources.displayMetrics.widthPixels
        // Height follows a 320:50 width-to-height ratio with integer division, e.g. a 1080 px wide
        // screen gives 1080*50/320 = 168 px.
        val hPixels = wPixels * 50/320
        bannerHeight = hPixels
        bannerView.setPlacementId(activity.getString(R.string.top_on_banner_id))
        // Callbacks reach this class through a proxy built with the ad LTV token string and the
        // activity.
        bannerView.setBannerAdListener(ATBannerListenerProxyBuilder(this).withAdjustLtvToken(activity.getString(R.string.adjust_ad_ltv)).withContext(activity).build())
        // Full screen width, anchored to the bottom edge by default; onShow can later move it.
        val params: ViewGroup.LayoutParams = if (rootView is androidx.constraintlayout.widget.ConstraintLayout) {
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(wPixels, hPixels).apply {
                leftToLeft = androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
                rightToRight = androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
                bottomToBottom = androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
            }
        } else if (rootView is FrameLayout) {
            FrameLayout.LayoutParams(wPixels, hPixels).apply {
                gravity = Gravity.BOTTOM
            }
        } else {
            ViewGroup.LayoutParams(wPixels, hPixels)
        }
        bannerView.layoutParams = params
        rootView.addView(bannerView)
        // Measuring with unspecified specs gives the view's own height, which replaces the
        // computed height only when it is positive.
        bannerView.measure(0, 0)
        val realHeight = bannerView.measuredHeight
        if (realHeight > 0) {
            bannerHeight = realHeight
        }
        bannerView.loadAd()
        // Starts hidden, so a loaded banner stays invisible until onShow.
        hide()
    }
}
