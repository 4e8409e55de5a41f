/*
 * Keeps spin-wheel item sets keyed by tag. They are built from a JSON array whose entries each
 * carry a tag, a "targets" number array and an "items" array of type/count objects. b parses every
 * entry into tableByTag, and getItemsForTag returns the stored set for a tag or the built-in
 * default set when none is stored. A later valid entry with the same tag replaces the earlier one,
 * and a stored set stays until such an entry overwrites it.
 */
package com.evnelia.app.cross.stitch.config

import com.evnelia.app.cross.stitch.bean.SpinItem
import com.evnelia.app.cross.stitch.bean.TurnTableItem
import com.ixtafen.shared_preferences.a_2
import org.json.JSONArray
import org.json.JSONObject

object TurnTableConfig : a_2() {

    override fun a(): String = rawArray?.toString() ?: "[]"

    private var rawArray: JSONArray? = null

    private val tableByTag: HashMap<String, Pair<Array<SpinItem>, IntArray>> = HashMap()

    private val defaultTable: Pair<Array<SpinItem>, IntArray> = Pair(
        arrayOf(
            SpinItem(TurnTableItem.COINS_1, 20),
            SpinItem(TurnTableItem.COINS_3, 9999),
            SpinItem(TurnTableItem.IMPORT, 1),
            SpinItem(TurnTableItem.UNPICK, 10),
            SpinItem(TurnTableItem.PROTECT, 5),
            SpinItem(TurnTableItem.BOMB, 2),
            SpinItem(TurnTableItem.BUCKET, 2),
            SpinItem(TurnTableItem.COINS_1, 40),
            SpinItem(TurnTableItem.COINS_2, 200),
            SpinItem(TurnTableItem.COINS_2, 999),
            SpinItem(TurnTableItem.IMPORT, 3),
            SpinItem(TurnTableItem.BOMB, 5),
            SpinItem(TurnTableItem.BUCKET, 5)
        ),
        intArrayOf(60, 200)
    )

    /**
     * Scans the enum values in order and returns the first whose tag matches, or null.
     */
    private fun findItemByTag(tag: String): TurnTableItem? {
        TurnTableItem.values().forEach { item ->
            if (item.tag == tag) {
                return item
            }
        }
        return null
    }

    private fun parseTableEntry(entry: JSONObject) {
        try {
            val tag = entry.optString("tag") ?: return
            val targets = entry.optJSONArray("targets") ?: return
            val itemArray = entry.optJSONArray("items") ?: return
            // An entry needs at least one target and at least four items before anything is built.
            if (targets.length() > 0 && itemArray.length() >= 4) {
                val items = Array<SpinItem?>(itemArray.length()) { null }
                repeat(itemArray.length()) { index ->
                    val itemObj = itemArray.optJSONObject(index) ?: return
                    val itemType = itemObj.optString("type", "")
                    val turnTableItem = findItemByTag(itemType) ?: return
                    val count = itemObj.optInt("count", -100000)
                    if (count <= 0) {
                        return
                    }
                    items[index] = SpinItem(turnTableItem, count)
                }
                val targetArray = IntArray(targets.length())
                repeat(targets.length()) { index ->
                    val value = targets.optInt(index, 0)
                    // A zero or missing target rejects the entry the same way.
                    if (value == 0) {
                        return
                    }
                    targetArray[index] = value
                }
                // This line is reached only after every slot was filled, so requireNoNulls
                // succeeds.
                val pair = items.requireNoNulls() to targetArray
                tableByTag[tag] = pair
            }
        } catch (e: Exception) {
        }
    }

    override fun b(array: JSONArray) {
        rawArray = array
        if (array.length() <= 0) {
            return
        }
        repeat(array.length()) { index ->
            val entry = array.optJSONObject(index) ?: return@repeat
            try {
                parseTableEntry(entry)
            } catch (e: Exception) {
            }
        }
    }

    fun getItemsForTag(tag: String): Array<SpinItem> {
        return tableByTag[tag]?.first ?: defaultTable.first
    }
}
