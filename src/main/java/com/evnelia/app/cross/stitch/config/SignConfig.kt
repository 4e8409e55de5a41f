/*
 * Supplies the coin reward for each sign-in position. b replaces the five defaults only when the
 * JSON carries a five-element "coins" array, and reads the "show" and "loop" flags in the same
 * pass.
 */
package com.evnelia.app.cross.stitch.config

import com.evnelia.app.cross.stitch.CrossStitchApp
import com.ixtafen.shared_preferences.b_2
import com.ixtafen.shared_preferences.e
import org.json.JSONObject

object SignConfig : b_2() {

    val signTimes = e(CrossStitchApp.instances, "sign_times", 0)
    val signDate = e(CrossStitchApp.instances, "sign_date", 0)

    override fun a(): String = rawJson?.toString() ?: "{}"

    private var rawJson: JSONObject? = null
    private var loading = false

    override fun b(json: JSONObject) {
        rawJson = json
        try {
            loading = true
            val coins = json.optJSONArray("coins") ?: return
            val values = intArrayOf(60, 120, 180, 300, 500)
            // Any other length drops the whole update, flags included.
            if (coins.length() != 5) {
                return
            }
            values.indices.forEach { index ->
                values[index] = coins.optInt(index, values[index])
            }
            showFlag = json.optBoolean("show", showFlag)
            loopFlag = json.optBoolean("loop", loopFlag)
            coinRewards = values
        } catch (e: Exception) {
        }
        loading = false
    }

    private var showFlag = true
    private var loopFlag = true
    private var coinRewards = intArrayOf(60, 120, 180, 300, 500)

    fun getCoinRewardAt(signIndex: Int): Int {
        // After the fifth sign-in with loop on, positions wrap, so index 7 gives coinRewards[2],
        // which is 180 with the defaults; with loop off the last reward, 500, repeats.
        return if (signIndex < 5) coinRewards[signIndex]
        else if (loopFlag) coinRewards[signIndex % 5]
        else coinRewards.last()
    }
}
