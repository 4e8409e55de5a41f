/*
 * Data class holding totals plus an IntArray. Its generated equality compares colorRemains by
 * array identity, not by content.
 */
package com.evnelia.app.cross.stitch.bean

data class RecordNumData(val totalRemain: Int, val totalError: Int, val colorRemains: IntArray)
