package com.evnelia.app.cross.stitch.util

import kotlin.random.Random

object Shuffler {


/**
 * Decodes the seed as a factorial-base number into a permutation of 0 until size.
 */
fun permutation(size: Int, seed: Long, ): IntArray {
    val shuffled = IntArray(size)
    val mark = BooleanArray(size)
    var n = seed
    for (i in 0 until size) {
        // Value i takes the idx-th still-free slot, so size 3 with seed 3 gives [0, 2, 1].
        val idx = (n % (size - i)).toInt()
        n /= (size - i)
        var k = -1
        for (j in 0 until size) {
            if (!mark[j]) {
                k++
                if (k == idx) {
                    shuffled[j] = i
                    mark[j] = true
                    break
                }
            }
        }
    }
    return shuffled
}

/**
 * Shuffles the elements from startIndex on, in place. Only done for at most 20 elements,
 * since 20! is the largest factorial that fits in a Long.
 */
fun <T> partialShuffle(
    list: ArrayList<T>,
    startIndex: Int,
    createRandomValue: (range: Long) -> Long
):ArrayList<T> {
    // Longer tails stay unchanged, and startIndex must not exceed list.size.
    if (list.size - startIndex <= 20) {
        var maxRange: Long = 1
        for (factor in 2..(list.size - startIndex)) {
            maxRange *= factor
        }
        val seed = createRandomValue(maxRange)
        // Copy first so every read sees the original order while list is overwritten.
        val newList = ArrayList(list)
        val shuffled = permutation(newList.size - startIndex, seed)
        for (i in startIndex until list.size) {
            list[i] = newList[shuffled[i - startIndex] + startIndex]
        }
    }
    return list
}

    /**
     * The same seed and range always give the same value, in 0 until range.
     */
    fun nextSeededLong(seed: Long, range: Long): Long = Random(seed).nextLong(range)
}
