/*
 * Sets up the ad SDK for the Application: ATSDK gets its app id and key from string resources, and
 * network logging follows DebugConfig.
 */
package com.ixtafen.ad

import android.app.Application
import com.anythink.core.api.ATSDK
import com.anythink.network.toutiao.TTATInitManager
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.util.DebugConfig

object AdSdkInitializer {
    @JvmStatic
    fun initSdk(app: Application, channel: String?) {
        TTATInitManager.getInstance().setIsOpenDirectDownload(false)
        ATSDK.init(app, app.getString(R.string.top_on_app_id), app.getString(R.string.top_on_app_key))
        ATSDK.setNetworkLogDebug(DebugConfig.isDebug())
        // A null channel leaves the SDK channel unset.
        if (channel != null) {
            ATSDK.setChannel(channel)
        }
    }
}
