// Publisher helper (proxy library): the splash-ad listener proxies (Adjust LTV event, ad id).
package com.ixtafen.proxy.action

import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.splashad.api.ATSplashAdListener
import com.ixtafen.proxy.putAdId
import com.ixtafen.proxy.trackAdLtv

class AdjustLtvTokenAction(private val adjustLtvToken: String) : ATSplashAdListener {
    override fun onAdShow(info: ATAdInfo?) = trackAdLtv(adjustLtvToken, info)
}

class ContextAction(private val context: Context) : ATSplashAdListener {
    override fun onAdShow(info: ATAdInfo?) = putAdId(context, info)
}
