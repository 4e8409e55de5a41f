// Stand-in for the publisher's ad-info listener (its mixcore ad library is not here): only what AdsInfoNotify calls.
package com.ixtafen.quantum.mixcore.core.listener

interface AdsListener {
    class AdsInfo

    fun onAdsListener(info: AdsInfo?)
}
