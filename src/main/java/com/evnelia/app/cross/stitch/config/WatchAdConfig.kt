/*
 * Holds ad-watch settings that b reads from JSON: wait times, a repeat limit and a list of
 * id/duration pairs. A cursor walks the pairs, so callers read the current pair and then advance
 * or reset it.
 */
package com.evnelia.app.cross.stitch.config

import com.evnelia.app.cross.stitch.CrossStitchApp
import com.ixtafen.shared_preferences.b_2
import com.ixtafen.shared_preferences.e
import org.json.JSONObject

object WatchAdConfig : b_2() {

    @JvmField
    val instance = this

    val watchTimes = e(CrossStitchApp.instances, "watch_times", 0)

    override fun a(): String = rawJson?.toString() ?: "{}"

    private var rawJson: JSONObject? = null
    private var loading = false

    override fun b(json: JSONObject) {
        rawJson = json
        try {
            loading = true
            val array = json.optJSONArray("pairs") ?: return
            // A pair that is missing or does not have exactly two elements keeps id -1 and
            // duration 60.
            val pairs = Array(array.length()) { intArrayOf(-1, 60) }
            repeat(array.length()) { index ->
                val pair = array.optJSONArray(index)
                if (pair != null && pair.length() == 2) {
                    pairs[index][0] = pair.optInt(0, -1)
                    pairs[index][1] = pair.optInt(1, 60)
                }
            }
            // An empty "pairs" array keeps the previous list.
            if (pairs.isNotEmpty()) this.pairs = pairs
            startWait = json.optInt("startWait", startWait)
            repeat = json.optInt("repeat", repeat)
            clickWait = json.optInt("clickWait", clickWait)
        } catch (e: Exception) {
        }
        loading = false
    }

    var startWait = 60
        private set

    var clickWait = 600
        private set

    private var repeat = 3

    private var pairs: Array<IntArray> = arrayOf(intArrayOf(-1, 60))

    private var pairIndex = 0

    /**
     * True while watchTimes.b() is below repeat, which is 3 unless the JSON sets it.
     */
    fun canWatch(): Boolean = watchTimes.b() < repeat

    fun getCurrentPairId(): Int {
        // The list can shrink on reload, so an out-of-range cursor restarts at the first pair.
        if (pairIndex >= pairs.size) {
            pairIndex = 0
        }
        return pairs[pairIndex][0]
    }

    fun getCurrentPairDuration(): Int {
        if (pairIndex >= pairs.size) {
            pairIndex = 0
        }
        return pairs[pairIndex][1]
    }

    fun resetPairIndex() {
        pairIndex = 0
    }

    fun advancePairIndex() {
        // The cursor stops at the last pair: with three pairs, repeated calls hold it at index 2.
        if (pairIndex < pairs.size - 1) {
            pairIndex++
        }
    }
}
