/*
 * Keeps the count of each item and of coins in shared preferences, with a parallel encrypted copy
 * under a second key, and reports changes to the event platform. gain and consume change the plain
 * count, re-encrypt it into strValue and log res_get or res_use. The pre methods only log the
 * planned change and report whether it would succeed. Buying runs through COIN: buyByCoins takes
 * coins and then gains one of this item, and useByCoins then consumes it. The String overloads
 * decrypt an encrypted amount before delegating.
 */
package com.evnelia.app.cross.stitch.kotlin

import com.evnelia.app.cross.stitch.CrossStitchApp
import com.evnelia.app.cross.stitch.util.Base64DesCodec
import com.ixtafen.event.EwEventSDK
import com.ixtafen.notifier.OnValueChangeListener
import com.ixtafen.shared_preferences.PrefValue
import com.ixtafen.shared_preferences.SharedPreferencesUtil
import com.ixtafen.sp_state_notifier.SharedPrefValue
import com.ixtafen.util.DebugConfig

/**
 * 所有的道具、金币，都通过这个工具来增加和消耗。
 * @property value 道具的数量。
 * @property strValue 存储加密的数量。
 */
enum class Item (
    countKey: String,
    spStrName: String,
    defaultCount: Int,
    defaultStrCount: String,
    val yiFanEvent: String){

    IMPORT("import_num", "import_str", 1, "r7W381TIH6I=", "导入"),
    SHIELD("protect_num", "protect_str", 1, "r7W381TIH6I=", "盾牌"),
    REVISE("clear_num", "clear_str", 1, "r7W381TIH6I=", "挑针"),
    BUCKET("bucket_num", "bucket_str", 1, "r7W381TIH6I=", "油漆桶"),
    BOMB("bomb_num", "bomb_str", 1, "r7W381TIH6I=", "炸弹"),
    COIN("coins_num", "coins", 1000, "q30ZfC/A2vc=", "金币"),
    SPIN("spin_num", "spin_str", 1, "r7W381TIH6I=", "转盘")
    ;

    // 旧版本的金币从加密字符串中读取初始值
    val value: SharedPrefValue<Int> = SharedPrefValue(CrossStitchApp.instances,  countKey, defaultCount){
        // Every item except COIN, and COIN at versionCode 59 or later, gets defaultCount. Below
        // 59, COIN decrypts and parses the string stored under spStrName, and falls back to
        // defaultCount if either step throws.
        if(DebugConfig.versionCode() >= 59 || this != COIN) defaultCount
        else try {
            Base64DesCodec.decryptBase64(SharedPreferencesUtil.getString(CrossStitchApp.instances, spStrName, defaultStrCount)).toInt()
        }catch (e: Exception){
            defaultCount
        }
    }.also {
        // The listener is attached once, when the entry is created, and only for COIN.
        if(name == "COIN"){
            it.addListener(LatestGoldsListener())
        }
    }

    val strValue: PrefValue<String> = PrefValue(CrossStitchApp.instances, spStrName, defaultStrCount){
        // Below versionCode 59, items other than COIN get their current count encrypted, and
        // everything else gets defaultStrCount. It reads value, which is declared above and so
        // initialised first.
        if(DebugConfig.versionCode() < 59 && this != COIN) {
            try {
                Base64DesCodec.encryptToBase64(value.value.toString())
            }catch (e: Exception){
                defaultStrCount
            }
        }
        else defaultStrCount
    }


    fun addListener(listener: OnValueChangeListener<Int>) {
        value.addListener(listener)
    }

    fun removeListener(listener: OnValueChangeListener<Int>) {
        value.removeListener(listener)
    }

    fun count(): Int = value.value


    /**
     * Decrypts and parses an encrypted amount, then runs p with this item as receiver and returns
     * its result. A string that parses to no number returns false before p runs.
     */
    private fun checkValue(count: String, p: Item.(count: Int)->Boolean): Boolean{
        val value = try {
            Base64DesCodec.decryptBase64(count).toInt()
        }catch (e: NumberFormatException){
            return false
        }
        return p(value)
    }

    //region 货币影响函数、动作
    /**
     *      执行这个动作，用户货币服务进行一次货币运算，计算数据加密保存在本地。
     * @param location 发生的地点或者事件。
     * @param count 金币的数量，或者道具的数量。
     * @return 布尔值，表示是否合法。即，是否进行了正常的运算。
     */
    fun gain(location: GainLocation, count: Int = 1): Boolean{
        // Logged before the count changes; the method returns true for any count.
        EwEventSDK.getEventPlatform().logEvent(CrossStitchApp.instances, "res_get", mapOf("res_id" to yiFanEvent, "res_evt_key" to location.yiFan, "amount" to count))
        value.value += count
        // Re-encrypted after each change so that strValue holds the same number as value.
        strValue.value = Base64DesCodec.encryptToBase64(value.value.toString())
        return true
    }

    /**
     *      货币上涨 ‘点'。
     * @param location 发生的地点或者事件。
     * @param count 金币的数量，或者道具的数量。已加密的
     * @return 布尔值，表示是否合法。即，是否进行了正常的运算。
     */
    fun gain(location: GainLocation, count: String): Boolean = checkValue(count) { gain(location, it) }

    /**
     *      货币预涨 ‘点'。
     * @param location 发生的地点或者事件。
     * @param count 金币的数量，或者道具的数量。
     * @param flag 是否“可以预涨”。
     */
    fun preGain(location: GainLocation, count: Int = 1, flag: Boolean = true) {
        EwEventSDK.getEventPlatform().logEvent(CrossStitchApp.instances, "pre_get", mapOf("res_id" to yiFanEvent, "res_evt_key" to location.yiFan, "amount" to count, "flag" to flag))
    }



    /**
     *      执行消耗动作，用户货币服务，消耗指定数量的金币或者道具。并把消耗值保存进入本机。
     * @param location 发生地点或事件。
     * @param count 道具的数量
     * @return 布尔值，表示是否合法。即，是否进行了正常的运算。
     */
    fun consume(location: ConsumeLocation = ConsumeLocation.DEFAULT, count: Int = 1): Boolean {
        // Rejects before logging, so a failed consume changes neither the count nor the event log.
        // Example: with 150 coins, a count of 200 returns false, while a count of 150 leaves 0.
        if (value.value < count) return false
        EwEventSDK.getEventPlatform().logEvent(CrossStitchApp.instances, "res_use", mapOf("res_id" to yiFanEvent, "res_evt_key" to location.yiFan, "amount" to count))

        value.value -= count
        strValue.value = Base64DesCodec.encryptToBase64(value.value.toString())
        return true
    }

    /**
     *     执行消耗动作，用户货币服务，消耗指定数量的金币或者道具。并把消耗值保存进入本机。
     * @param location 消耗事件或者地点。
     * @param count 消耗事件的数量。已加密
     * @return 布尔值，表示是否合法。即，是否进行了正常的运算。
     */
    fun consume(location: ConsumeLocation = ConsumeLocation.DEFAULT, count: String): Boolean = checkValue(count) { consume(location, it) }

    /**
     *      货币预跌 ‘点’。
     * @param location 发生的地点或者事件。
     * @param count 金币的数量，或者道具的数量。如果不传值，默认为“1”。
     * @param flag 是否可以预跌。
     * @return *flag* 为真且数量足够时返回 true。
     */
    fun preConsume(location: ConsumeLocation = ConsumeLocation.DEFAULT, count: Int = 1, flag: Boolean = true): Boolean{
        // The logged flag is this combined result, not the flag passed in. Example: flag true, 3
        // bombs and count 5 give false.
        val d = (flag && value.value >= count)
        EwEventSDK.getEventPlatform().logEvent(CrossStitchApp.instances, "pre_use", mapOf("res_id" to yiFanEvent, "res_evt_key" to location.yiFan, "amount" to count, "flag" to d))
        return d
    }

    /**
     *      通过广告获得一个道具并立即使用。
     */
    fun useByAd(){
        // The net count is unchanged, but both res_get and res_use are logged; consume's result is
        // not checked.
        gain(GainLocation.AD, 1)
        consume(ConsumeLocation.DEFAULT, 1)
    }

    fun preUseByAd(flag: Boolean){
        preGain(GainLocation.AD, 1, flag)
        preConsume(ConsumeLocation.DEFAULT, 1, flag)
    }


    /**
     * The result of preBuyByCoins becomes the flag of the preConsume log, so the two records
     * agree.
     */
    fun preUseByCoins(cost: Int): Boolean{
        val d = preBuyByCoins(cost)
        preConsume(ConsumeLocation.DEFAULT, 1, d)
        return d
    }

    /**
     * 通过金币方式:购买并且使用道具。
     */
    fun useByCoins(cost: Int): Boolean = buyByCoins(cost) && consume(ConsumeLocation.DEFAULT, 1)

    /**
     * Maps this item to its coin ConsumeLocation; for COIN the else branch returns false before
     * anything is logged.
     */
    fun preBuyByCoins(cost: Int): Boolean{
        val boo = when(this){
            IMPORT -> COIN.preConsume(ConsumeLocation.IMPORT, cost)
            SHIELD -> COIN.preConsume(ConsumeLocation.SHIELD, cost)
            REVISE -> COIN.preConsume(ConsumeLocation.REVISE, cost)
            BUCKET -> COIN.preConsume(ConsumeLocation.BUCKET, cost)
            BOMB -> COIN.preConsume(ConsumeLocation.BOMB, cost)
            SPIN -> COIN.preConsume(ConsumeLocation.TURN_TABLE, cost)
            else -> return false
        }
        // Logs the pending item gain with the same outcome as the coin check.
        preGain(GainLocation.COINS, 1, boo)
        return boo
    }

    /**
     * **不包含**消耗道具的通过金币购买道具。
     */
    fun buyByCoins(cost: Int): Boolean{
        // Coins are taken first, and the item is gained only if that succeeds. Example:
        // BOMB.buyByCoins(200) with 1000 coins leaves 800 coins and one more bomb; with 100 coins
        // nothing changes and false is returned. COIN itself returns false without spending.
        val boo = when(this){
            IMPORT -> COIN.consume(ConsumeLocation.IMPORT, cost)
            SHIELD -> COIN.consume(ConsumeLocation.SHIELD, cost)
            REVISE -> COIN.consume(ConsumeLocation.REVISE, cost)
            BUCKET -> COIN.consume(ConsumeLocation.BUCKET, cost)
            BOMB -> COIN.consume(ConsumeLocation.BOMB, cost)
            SPIN -> COIN.consume(ConsumeLocation.TURN_TABLE, cost)
            else -> return false
        }
        return boo && gain(GainLocation.COINS, 1)
    }

    /**
     *  直接暴利的更改货币。绕过所有的校验机制。
     */
    fun updateValue(value: Int){
        // The parameter shadows the property, hence this.value; no event is logged.
        this.value.value = value
        this.strValue.value = Base64DesCodec.encryptToBase64(value.toString())
    }

    /**
     * Sends each new coin balance to the event platform as the latest_golds user property.
     */
    class LatestGoldsListener: OnValueChangeListener<Int> {
        override fun onValueChange(latestGolds: Int, tag: Any, vararg extras: Any) {
            EwEventSDK.getEventPlatform().setUserProperty(CrossStitchApp.instances, "latest_golds", latestGolds)
        }
    }
}
