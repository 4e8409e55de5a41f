// Publisher helper (ad library): names the network behind an AnyThink ad.
package com.ixtafen.ad

/**
 * Names the network behind an AnyThink ad for the ad_provider event parameter; null when the
 * callback carried no ad info.
 */
object AdNetworkMapper {
    fun mapNetwork(networkFirmId: Int?): String? = networkFirmId?.let { "anythink_$it" }
}
