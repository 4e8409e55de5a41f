/*
 * Enumerates the places where items or coins are spent; each constant pairs a Chinese label with
 * an ASCII key, both fixed by the constructor and returned unchanged by the getters.
 */
package com.evnelia.app.cross.stitch.kotlin;

public enum ConsumeLocation {
    TURN_TABLE("转盘","wheel_spin_use"),
    IMPORT("导入","import_image_use"),
    /**
     * SHIELD, REVISE, BUCKET and BOMB share one label, so only the key tells them apart.
     */
    SHIELD("金币购买道具","shield_purchase"),
    REVISE("金币购买道具","revise_purchase"),
    BUCKET("金币购买道具","bucket_purchase"),
    BOMB("金币购买道具","bomb_purchase"),
    GROUP("解锁分组","unlock_category"),
    REMOVE_AD("移除广告","remove_inGame_ads"),
    DEFAULT("使用道具","default_use"),
    AUTO("自动消耗转盘","auto_use"),
    RESIGN("续签到","recheckIn");
    private final String yiFan;
    private final String firebase;

    ConsumeLocation(String yiFan, String firebase) {
        this.yiFan = yiFan;
        this.firebase = firebase;
    }

    public final String getFirebase() {
        return firebase;
    }

    public final String getYiFan() {
        return yiFan;
    }
}
