/*
 * One wheel entry. TurnTableItem fills weight, color and tempIndex later, and countStr is count
 * encoded by Base64DesCodec when the entry is built.
 */
package com.evnelia.app.cross.stitch.bean

import com.evnelia.app.cross.stitch.util.Base64DesCodec

data class SpinItem(
    val unit: TurnTableItem,
    val count: Int,
    var weight: Int = 1,
    var color: Int = 0xffffff00.toInt(),
    var tempIndex: Int = 0,
    val countStr: String = Base64DesCodec.encryptToBase64(count.toString())
)
