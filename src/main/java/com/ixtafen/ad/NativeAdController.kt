/*
 * Loads native ads from ATNative for one of three placements and renders them into a single
 * reusable ATNativeAdView; InterstitialAd also uses it as its fallback. The constructor picks the
 * unit id, registers this object as the network listener and starts a request. showAd moves the
 * view into a container and has the SDK render through this class: createView supplies a
 * FrameLayout and renderAdView fills it. Load results go to onLoadSuccess and onLoadFailed, while
 * clicks and impressions reach the logging helpers through a proxy event listener.
 */
package com.ixtafen.ad

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeAdRenderer
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeDislikeListener
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.unitgroup.api.CustomNativeAd
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.abstractadlib.BaseNativeAd
import com.ixtafen.ad.custom.ImageUrlTarget
import com.ixtafen.img_loader.ImageLoader
import com.ixtafen.proxy.builder.ATNativeEventListenerProxyBuilder
import com.ixtafen.util.AdLogger

class NativeAdController(activity: Activity, placement: Int, width: Int, height: Int) : BaseNativeAd(activity, placement, width, height), ATNativeNetworkListener, ATNativeEventListener, ATNativeAdRenderer<CustomNativeAd> {
    /**
     * Values for the constructor's placement parameter, each selecting a unit id string.
     */
    object PlacementId {
        const val PLACE_1: Int = 1
        const val PLACE_2: Int = 2
        const val PLACE_3: Int = 3
    }

    private val atNative: ATNative
    private val adView: ATNativeAdView
    private val eventListener = ATNativeEventListenerProxyBuilder(this).withAdjustLtvToken(activity.getString(R.string.adjust_ad_ltv)).withContext(activity).build()
    /**
     * The close button detaches the ad view and clears its children; a later showAd attaches it
     * again.
     */
    private val dislikeListener = object : ATNativeDislikeListener() {
        override fun onAdCloseButtonClick(nativeAdView: ATNativeAdView, aTAdInfo: ATAdInfo) {
            removeFromParent(nativeAdView)
        }
    }

    private fun removeFromParent(adView: ATNativeAdView) {
        if(adView.parent != null){
            adView.parent.let {
                (it as ViewGroup).removeView(adView)
            }
            adView.removeAllViews()
        }
    }

    override fun hasAd(): Boolean {
        return atNative.checkAdStatus()?.isReady == true
    }

    override fun loadAd() {
        // The constructor's width and height are sent as local extras before every request, so
        // reloads keep the same size.
        val localMap: MutableMap<String, Any> = HashMap()
        localMap["key_width"] = width
        localMap["key_height"] = height
        atNative.setLocalExtra(localMap)
        atNative.makeAdRequest()
    }

    override fun showAd(container: ViewGroup, layoutParams: ViewGroup.LayoutParams) {
        // The single adView is first detached from any earlier container, since a view can have
        // only one parent.
        if(adView.parent != null){
            adView.parent.let {
                (it as ViewGroup).removeView(adView)
            }
        }

        container.addView(adView, layoutParams)
        // Without a loaded ad the view is still added to the container, but empty.
        val nativeAd = atNative.nativeAd ?: kotlin.run {
            return
        }

        // Listeners are set before rendering; any exception from rendering or prepare is printed
        // and not rethrown.
        try {
            nativeAd.setNativeEventListener(eventListener)
            nativeAd.setDislikeCallbackListener(dislikeListener)
            nativeAd.renderAdView(adView, this)
            nativeAd.prepare(adView, mutableListOf(), null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdClicked(view: ATNativeAdView?, adInfo: ATAdInfo?) {
        logClick(AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))
    }

    override fun onAdImpressed(view: ATNativeAdView?, adInfo: ATAdInfo?) {
        logShow(AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))
    }

    override fun onAdVideoEnd(view: ATNativeAdView?) {
    }

    override fun onAdVideoProgress(view: ATNativeAdView?, progress: Int) {
    }

    override fun onAdVideoStart(view: ATNativeAdView?) {
    }

    override fun onNativeAdLoadFail(adError: AdError?) {
        AdLogger.d("AdNotifierNativeImpTag", "onNativeAdLoadFail", adError?.desc, adError?.platformMSG)
        onLoadFailed()
    }

    override fun onNativeAdLoaded() {
        AdLogger.d("AdNotifierNativeTag", "onNativeAdLoaded", this, placement)
        onLoadSuccess()
    }

    /**
     * The root the SDK renders into; renderAdView casts it back to FrameLayout.
     */
    override fun createView(context: Context, networkFirmId: Int): View = FrameLayout(context)

    override fun renderAdView(view: View, ad: CustomNativeAd) {
        // A media view supplied by the ad is used as is. Otherwise the native_image layout is
        // inflated, its img view loads the main image URL through ImageLoader, and an ad logo is
        // placed at the bottom left.
        var adView = ad.adMediaView
        if (adView == null) {
            adView = LayoutInflater.from(view.context).inflate(R.layout.native_image, null) as FrameLayout
            ad.mainImageUrl?.let {
                adView.findViewById<ImageView>(R.id.img).also { imageView ->
                    ImageLoader.load(
                        ImageUrlTarget(it, imageView)
                    )
                }
            }
            AdLogger.d("AdNotifierNativeImpTag", "renderAdView", ad.mainImageUrl, ad.adLogoView, ad.adLogo)
            val customAdLogoView = try {
                // Prefers the ad's own logo view, then an ImageView built from the logo bitmap; an
                // exception or both being null means no logo.
                ad.adLogoView ?:ad.adLogo?.let {

                    ImageView(view.context).apply {
                        setImageBitmap(it)
                    }
                }
            } catch (e: Exception) {
                null
            }
            customAdLogoView?.let {
                adView.addView(it, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    gravity = Gravity.BOTTOM or Gravity.LEFT
                })
            }
        }
        (view as FrameLayout).addView(adView, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    fun reloadAd() {
        loadAd()
    }

    fun destroyAd() {
        val nativeAd = atNative.nativeAd ?: kotlin.run {
            return
        }
        // Releases only the current ad; another ad needs reloadAd.
        nativeAd.destory()
    }

    fun getAtNative() = atNative

    init {
        // Placement values other than 2 and 3 use the first native unit id.
        atNative = ATNative(
            activity, when (placement) {
                PlacementId.PLACE_1 -> activity.getString(R.string.top_on_native_id)
                PlacementId.PLACE_2 -> activity.getString(R.string.top_on_native_id_2)
                PlacementId.PLACE_3 -> activity.getString(R.string.top_on_native_id_3)
                else -> activity.getString(R.string.top_on_native_id)
            }, this
        )
        adView = ATNativeAdView(activity)
        // Loading starts in the constructor, so hasAd can become true without any explicit load
        // call.
        loadAd()
    }
}
