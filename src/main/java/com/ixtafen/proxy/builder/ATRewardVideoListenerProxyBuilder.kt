/*
 * Builds an ATRewardVideoListener for rewarded-video ads that relays all eight callbacks to the
 * base builder's notifyListeners, from load and failure through play, click and close to reward.
 * The listener given to the constructor goes to ListenerProxyBuilder. withContext and
 * withAdjustLtvToken register reward-specific proxies through addProxy and return the builder, so
 * setup calls can be chained.
 */
package com.ixtafen.proxy.builder

import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.ixtafen.proxy.listener.RewardAdjustLtvTokenProxy
import com.ixtafen.proxy.listener.RewardContextProxy

class ATRewardVideoListenerProxyBuilder(listener: ATRewardVideoListener)
    :ListenerProxyBuilder<ATRewardVideoListener>(listener){
    override fun createListener(): ATRewardVideoListener {
        // Arguments pass through unchanged, including null AdError or ATAdInfo values.
        // onRewardedVideoAdLoaded carries no arguments, so its block only names the event.
        return object :ATRewardVideoListener {
            override fun onRewardedVideoAdLoaded() {
                notifyListeners { onRewardedVideoAdLoaded() }
            }

            override fun onRewardedVideoAdFailed(e: AdError?) {
                notifyListeners { onRewardedVideoAdFailed(e) }
            }

            override fun onRewardedVideoAdPlayStart(info: ATAdInfo?) {
                notifyListeners { onRewardedVideoAdPlayStart(info) }
            }

            override fun onRewardedVideoAdPlayEnd(info: ATAdInfo?) {
                notifyListeners { onRewardedVideoAdPlayEnd(info) }
            }

            override fun onRewardedVideoAdPlayFailed(e: AdError?, info: ATAdInfo?) {
                notifyListeners { onRewardedVideoAdPlayFailed(e, info) }
            }

            override fun onRewardedVideoAdClosed(info: ATAdInfo?) {
                notifyListeners { onRewardedVideoAdClosed(info) }
            }

            override fun onRewardedVideoAdPlayClicked(info: ATAdInfo?) {
                notifyListeners { onRewardedVideoAdPlayClicked(info) }
            }

            override fun onReward(info: ATAdInfo?) {
                notifyListeners { onReward(info) }
            }
        }
    }

    fun withContext(context: Context): ATRewardVideoListenerProxyBuilder {
        addProxy(RewardContextProxy(context))
        return this
    }
    /**
     * Each call creates a new RewardAdjustLtvTokenProxy, so calling this twice hands two separate
     * proxies to addProxy.
     */
    fun withAdjustLtvToken(adjustLtvToken: String): ATRewardVideoListenerProxyBuilder {
        addProxy(RewardAdjustLtvTokenProxy(adjustLtvToken))
        return this
    }
}
