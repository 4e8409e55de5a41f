/*
 * Captures a purchase so that each later invoke hands it to the given listener's b method.
 */
package com.ixtafen.proxy.builder

import com.yifants.sdk.purchase.GooglePurchase
import com.yifants.sdk.purchase.a_2

internal class OnVerifyFinishLambda(private val purchase: GooglePurchase) : (a_2) -> Unit {
    override fun invoke(listener: a_2) {
        listener.b(purchase)
    }
}
