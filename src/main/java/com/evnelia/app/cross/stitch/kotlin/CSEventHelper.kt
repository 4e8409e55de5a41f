/*
 * Sends Adjust events for finished pictures and keeps progress in shared preferences so that each
 * milestone event goes out once. trackPictureFinished picks a two-bit slot in one packed Long,
 * using the import flag or the group uniqueId. trackStage advances that slot, and trackAdjust logs
 * and sends the event.
 */
package com.evnelia.app.cross.stitch.kotlin

import android.annotation.SuppressLint
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.evnelia.app.cross.stitch.CrossStitchApp
import com.evnelia.app.cross.stitch.dao2.GroupRepository
import com.evnelia.app.cross.stitch.model.WorkRecord
import com.ixtafen.config.log.Logger
import com.ixtafen.shared_preferences.PrefValue

@SuppressLint("StaticFieldLeak")
object CSEventHelper {

    /**
     * Packed Long holding one two-bit counter (0 to 3) per slot; the default 0 leaves every slot
     * empty.
     */
    private val finishPics = PrefValue(CrossStitchApp.instances, "finish_pics", 0L)
    /**
     * Running total of finished pictures, matched against fixed milestones in
     * trackPictureFinished.
     */
    private val finishCount = PrefValue(CrossStitchApp.instances, "finish_count", 0)

    /** 获得金币或道具的广告次数 */
    val videoCount = PrefValue(CrossStitchApp.instances, "video_count", 0)
    /** 插页广告的展示次数 */
    val interstitialCount = PrefValue(CrossStitchApp.instances, "interstitial_count", 0)

    /**
     * Sends eventPlay on the first finish in a slot and eventComplete on the third. A slot already
     * at 3 returns before writing, so neither event repeats. Example for shift 2: bits 00 become
     * 01 and send play, 01 becomes 10 silently, 10 becomes 11 and sends complete, then the slot
     * stays 11.
     */
    private fun trackStage(shift: Int, eventPlay: String, eventComplete: String) {
        val mask = 3L shl shift // 3 = 0b00000011
        val value = ((finishPics.value and mask) shr shift).toInt() + 1

        if (value > 3) return
        when(value) {
            1 -> trackAdjust(eventPlay)
            3 -> trackAdjust(eventComplete)
        }
        
        // Clears only this slot's two bits before writing the new count, so other slots keep their
        // values.
        finishPics.value = (finishPics.value and mask.inv()) or (value.toLong() shl shift)
    }

    private fun trackAdjust(event: String) {
        Logger.instance.log("CSEventHelperTag", "trackAdjustEvent", event)
        Adjust.trackEvent(AdjustEvent(event))
    }


    fun trackPictureFinished(picture: WorkRecord, goldHit: Int, silverHit: Int){
        // Imports use bits 0–1. Group unique ids 1–9 use shifts 2–18, id 100 uses 20, and any other
        // id shares 22.
        if(picture.isImport) trackStage(0, "qmpdgu", "56hay9")
        else {
            // The group is looked up only for pictures that are not imported.
            when(GroupRepository().getGroup(picture.groupId).uniqueId) {
                1 -> trackStage(2, "nfqwpk", "dacy3e")
                2 -> trackStage(4, "pecvvn", "clgsu1")
                3 -> trackStage(6, "qdfyd3", "hr9esh")
                4 -> trackStage(8, "fvdadp", "jdtr6u")
                5 -> trackStage(10, "g6fs7d", "ius9i3")
                6 -> trackStage(12, "ih1rom", "5rqgk1")
                7 -> trackStage(14, "lt2blm", "ez3lnq")
                8 -> trackStage(16, "7q10cd", "3q4cx8")
                9 -> trackStage(18, "826bxg", "xqcmfu")
                100 -> trackStage(20, "rhqz47", "ysdyat")
                else -> trackStage(22, "58yc1f", "a8j76j")
            }
        }
        // Milestones match exact totals, so each fires once while the total grows by one per call.
        finishCount.value++
        when(finishCount.value){
            1 -> Adjust.trackEvent(AdjustEvent("uaidgs"))
            3 -> Adjust.trackEvent(AdjustEvent("dtbgiq"))
            5 -> Adjust.trackEvent(AdjustEvent("wgoo2k"))
            10 -> Adjust.trackEvent(AdjustEvent("48jv3r"))
            30 -> Adjust.trackEvent(AdjustEvent("k1uk61"))
            60 -> Adjust.trackEvent(AdjustEvent("qcbeqd"))
            100 -> Adjust.trackEvent(AdjustEvent("d1gep6"))
        }
    }
}
