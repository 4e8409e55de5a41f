/*
 * Enumerates the sources from which items or coins are gained; each constant holds a Chinese label
 * and an ASCII key, set once in the constructor and returned as is by the getters.
 */
package com.evnelia.app.cross.stitch.kotlin;

public enum GainLocation {
    DAILY_SIGN("签到","checkIn_obtain"),
    PURCHASE("内购","purchase_obtain"),
    VIDEO_GET("游戏页看广告","inGame_adBonus"),
    FINISH_GET("完成奖励","finish_bonus"),
    INVITEE("邀请他人奖励","invite_bonus"),
    INVITED("被邀请奖励","invited_bonus"),
    REGISTER("注册获取","register_bonus"),
    SHARE("分享","share_bonus"),
    /**
     * Has the same label as the spending enum's TURN_TABLE but a different key, so the key is what
     * separates gain from spend.
     */
    TURN_TABLE("转盘","wheel_obtain"),
    PROGRESS_REWARD("进度奖励","progress_reward"),
    COINS("金币购买道具","by_coins_purchase"),
    AD("广告置换道具","by_watch_ad");

    private final String yiFan;
    private final String firebase;

    GainLocation(String yiFan, String firebase) {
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
