/*
 * Holds three percentage rows for two-, three- and four-slot layouts. b overwrites them cell by
 * cell from a JSON array, and a returns the last array passed to b as a string, or "[]" before any
 * call. The getters return copies, so callers cannot change the table.
 */
package com.evnelia.app.cross.stitch.config

import com.ixtafen.shared_preferences.a_2
import org.json.JSONArray

object PercentConfig : a_2() {

    override fun a(): String = rawArray?.toString() ?: "[]"

    private var rawArray: JSONArray? = null

    // Rows of 2, 3 and 4 percentages; a remote row replaces one only when its length matches.
    private val percentTable: Array<IntArray> = arrayOf(
        intArrayOf(80, 100),
        intArrayOf(80, 0, 100),
        intArrayOf(80, 90, 0, 100)
    )

    override fun b(array: JSONArray) {
        rawArray = array
        // With fewer than three rows every default stays; rows past the third are ignored.
        if (array.length() < percentTable.size) {
            return
        }
        percentTable.indices.forEach { rowIndex ->
            val row = array.optJSONArray(rowIndex) ?: return@forEach
            if (row.length() != rowIndex + 2) {
                return@forEach
            }
            val colCount = row.length()
            if (colCount > 0) {
                repeat(colCount) { colIndex ->
                    try {
                        // A missing or non-numeric cell reads as -1 and keeps its default, so a
                        // first row of [70,"x"] gives 70 and 100.
                        val value = row.optInt(colIndex, -1)
                        if (value != -1) {
                            percentTable[rowIndex][colIndex] = value
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    fun getTwoSlotPercents(): IntArray = percentTable[0].copyOfRange(0, 2)

    fun getThreeSlotPercents(): IntArray = percentTable[1].copyOfRange(0, 3)

    fun getFourSlotPercents(): IntArray = percentTable[2].copyOfRange(0, 4)
}
