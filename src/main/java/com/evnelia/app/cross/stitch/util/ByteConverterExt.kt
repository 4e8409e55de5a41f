/*
 * Extension shorthands that pass byte arrays and Int lists to ByteConverter.
 */
package com.evnelia.app.cross.stitch.util

fun ByteArray.bytesToInts(): IntArray = ByteConverter.bytesToInts(this)

fun ArrayList<Int>.intListToBytes(): ByteArray = ByteConverter.intListToBytes(this)
