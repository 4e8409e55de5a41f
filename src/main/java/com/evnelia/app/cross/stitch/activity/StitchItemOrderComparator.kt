/*
 * Orders stitch pieces by ascending remainNum, so sorting puts the smallest remainNum first.
 */
package com.evnelia.app.cross.stitch.activity

import com.evnelia.app.cross.stitch.bean.StitchPiece

internal class StitchItemOrderComparator : Comparator<StitchPiece> {
    override fun compare(o1: StitchPiece, o2: StitchPiece): Int {
        return compareValues(o1.remainNum, o2.remainNum)
    }
}
