/*
 * Lists the rewards a lucky-spin wheel can show and prepares a list of SpinItems for it.
 * computeItemInfo values each item as count × unitValue and appends a 20-coin entry if none is
 * worth less than max. It then lets computeWeight set the weights, and reorders the list into
 * wheel slots by value rank, colouring each slot. computeWeight chooses weights so that the
 * chance-weighted value equals max.
 */
package com.evnelia.app.cross.stitch.bean

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.kotlin.Item
import kotlin.math.roundToInt

/**
 * unitValue converts a spin count into the value compared with max. BOMB and BUCKET share one
 * Lottie file but use different image folders.
 */
enum class TurnTableItem(val item: Item, val tag: String, val unitValue: Int, val lottieFile: String, val lottieFolder: String, @StringRes val rewardText: Int, @ColorRes val rewardTextColor: Int, @DrawableRes val drawableId: Int) {
    COINS_1(Item.COIN, "coin1", 1, "lottie/ls_coin1.json", "lottie/images", R.string.reward_coins, R.color.tertiaryColor, R.drawable.luckyspin_ic_wheel_reward_coins),
    COINS_2(Item.COIN, "coin2", 1, "lottie/ls_coins2.json", "lottie/images", R.string.reward_coins, R.color.tertiaryColor, R.drawable.luckyspin_ic_wheel_reward_coins_2),
    COINS_3(Item.COIN, "coin3", 1, "lottie/ls_coins3.json", "lottie/images", R.string.reward_coins, R.color.tertiaryColor, R.drawable.luckyspin_ic_wheel_reward_coins_3),
    UNPICK(Item.REVISE, "unpick", 20, "lottie/ls_unpick.json", "lottie/images", R.string.reward_unpick, com.creative.cross.stitch.relaxing.game.cn.R.color.white, R.drawable.luckyspin_ic_wheel_reward_unpick),
    PROTECT(Item.SHIELD, "protect", 40, "lottie/ls_protect.json", "lottie/images", R.string.reward_protect, com.creative.cross.stitch.relaxing.game.cn.R.color.white, R.drawable.luckyspin_ic_wheel_reward_protect),
    IMPORT(Item.IMPORT, "import", 400, "lottie/ls_import.json", "lottie/images", R.string.reward_import, com.creative.cross.stitch.relaxing.game.cn.R.color.white, R.drawable.luckyspin_ic_wheel_reward_import),
    BOMB(Item.BOMB, "bomb", 40, "lottie/ls_prop.json", "lottie/bomb", R.string.reward_bomb, com.creative.cross.stitch.relaxing.game.cn.R.color.white, R.drawable.luckyspin_ic_wheel_reward_bomb),
    BUCKET(Item.BUCKET, "bucket", 40, "lottie/ls_prop.json", "lottie/bucket", R.string.reward_bucket, com.creative.cross.stitch.relaxing.game.cn.R.color.white, R.drawable.luckyspin_ic_wheel_reward_bucket);

    companion object {
        /**
         * Equals 2^20. Each probability is multiplied by it before rounding.
         */
        private const val TOTAL_WEIGHT = 1_048_576

        private const val COLOR_1 = -25344
        private const val COLOR_2 = -78336
        private const val COLOR_3 = -593920

        // Ranks the items by value and places them on the wheel in a fixed position order with alternating colours
        @JvmStatic
        fun computeItemInfo(items: ArrayList<SpinItem>, max: Int) {
            val sorts = ArrayList<IntArray>()
            val count = items.size - 1
            var hasLess = false
            for (index in 0..count) {
                val item = items[index]
                val value = item.count * item.unit.unitValue
                sorts.add(intArrayOf(index, value))
                if (value < max) hasLess = true
            }
            // The appended entry is recorded in sorts at its future index items.size, with value
            // 20 (20 × unitValue 1).
            if (!hasLess) {
                sorts.add(intArrayOf(items.size, 20))
                items.add(SpinItem(COINS_1, 20))
            }
            computeWeight(items, max)
            val newCount = items.size
            // After this sort, ascending by value, sorts[k][0] is the original index of the item
            // with value rank k+1.
            sorts.sortWith { o1, o2 -> o1[1] - o2[1] }
            val colors: IntArray
            val indexs: IntArray
            when (newCount) {
                8 -> {
                    // 8,2,6,4,5,3,7,1
                    colors = intArrayOf(
                        COLOR_2, COLOR_3,
                        COLOR_2, COLOR_1,
                        COLOR_2, COLOR_3,
                        COLOR_2, COLOR_1,
                    )
                    // indexs gives, slot by slot, the value rank placed there. With 8 items the
                    // highest rank takes slot 0 and the lowest takes slot 7.
                    indexs = intArrayOf(8, 2, 6, 4, 5, 3, 7, 1)
                }
                7 -> {
                    // 7,2,5,4,3,6,1
                    colors = intArrayOf(
                        COLOR_2, COLOR_3,
                        COLOR_2, COLOR_1,
                        COLOR_2, COLOR_3,
                        COLOR_1,
                    )
                    indexs = intArrayOf(7, 2, 5, 4, 3, 6, 1)
                }
                6 -> {
                    // 6,2,4,3,5,1
                    colors = intArrayOf(
                        COLOR_1, COLOR_2, COLOR_3,
                        COLOR_1, COLOR_2, COLOR_3,
                    )
                    indexs = intArrayOf(6, 2, 4, 3, 5, 1)
                }
                5 -> {
                    // 5,2,3,4,1
                    colors = intArrayOf(
                        COLOR_1, COLOR_2, COLOR_3,
                        COLOR_1, COLOR_3,
                    )
                    indexs = intArrayOf(5, 2, 3, 4, 1)
                }
                4 -> {
                    // 4,2,3,1
                    colors = intArrayOf(
                        COLOR_2, COLOR_3,
                        COLOR_2, COLOR_3,
                    )
                    indexs = intArrayOf(4, 2, 3, 1)
                }

                else -> {
                    // Sizes without a table keep ascending value order and cycle the three
                    // colours.
                    colors = IntArray(newCount) {
                        when (it % 3) {
                            0 -> COLOR_1
                            1 -> COLOR_2
                            else -> COLOR_3
                        }
                    }
                    indexs = IntArray(newCount) {
                        it + 1
                    }
                }
            }
            repeat(newCount) {
                // tempIndex becomes the slot that holds rank it+1; for 8 items, rank 1 gets
                // indexs.indexOf(1) = 7. The lookup uses original indices, so it must run before
                // items is reordered.
                items[sorts[it][0]].tempIndex = indexs.indexOf(it + 1)
            }
            // Once each item sits in its slot, colors[i] lands on slot i.
            items.sortWith { o1, o2 -> o1.tempIndex - o2.tempIndex }
            repeat(newCount) {
                items[it].color = colors[it]
            }
        }

        // Splits the items at max and scales both groups so the weights add up to TOTAL_WEIGHT and the expected reward is max
        @JvmStatic
        fun computeWeight(items: ArrayList<SpinItem>, max: Int) {
            // Because ratio = base / value, every ratio × value equals base. So larS + leS is base
            // × size, which is max, and that is the sum used in p1.
            val base = 1.0 * max / items.size
            val larges = ArrayList<Pair<SpinItem, Double>>()
            val les = ArrayList<Pair<SpinItem, Double>>()
            var larE = 0.0
            var larS = 0.0
            var leE = 0.0
            var leS = 0.0
            for (item in items) {
                val value = item.unit.unitValue * item.count
                val ratio = base / value
                if (value >= max) {
                    larges.add(item to ratio)
                    larE += ratio
                    larS += ratio * value
                } else {
                    les.add(item to ratio)
                    leE += ratio
                    leS += ratio * value
                }
            }
            // p1 and e scale the two groups so that the probabilities sum to 1 and the expected
            // value is max. Example: values 10, 20 and 100 with max 40 give 6/13, 3/13 and 4/13,
            // an expected value of 520/13 = 40, and weights 483958, 241979 and 322639. With no
            // larges, p1 is 0 and the weights follow 1/value.
            val p1 = if (larges.isEmpty()) 0.0 else ((larS + leS) * leE - leS) / (larS * leE - leS * larE)
            val e = (1.0 - larE * p1) / leE
            larges.forEach {
                // roundToInt can leave the total a few units away from TOTAL_WEIGHT.
                it.first.weight = (it.second * p1 * TOTAL_WEIGHT).roundToInt()
            }
            les.forEach {
                it.first.weight = (it.second * e * TOTAL_WEIGHT).roundToInt()
            }
        }
    }
}
