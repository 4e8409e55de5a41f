/*
 * Mutable holder describing a pack through a cover string, several int settings and ids, and a
 * nullable purchase time. Apart from its accessors, its one piece of logic turns the mystery
 * marker and the unique id into a display name, using a Context for string resources and the
 * shared AppConfig.groupNames table.
 */
package com.evnelia.app.cross.stitch.model;

import android.content.Context;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.AppConfig;

public class PackRecord {
    private Long id;
    private String cover;
    private int price;
    private int enable;
    private int uniqueId;
    private int categoryId;
    private int visibleDate;
    private int firebaseVersion;
    private int mystery;
    /**
     * Boxed Long, so null is a possible value here, and it is what the no-argument constructor
     * leaves.
     */
    private Long purchaseTime;

    public PackRecord(Long id, String cover, int price, int enable,
            int uniqueId, int categoryId, int visibleDate, int firebaseVersion,
            int mystery, Long purchaseTime) {
        this.id = id;
        this.cover = cover;
        this.price = price;
        this.enable = enable;
        this.uniqueId = uniqueId;
        this.categoryId = categoryId;
        this.visibleDate = visibleDate;
        this.firebaseVersion = firebaseVersion;
        this.mystery = mystery;
        this.purchaseTime = purchaseTime;
    }
    public PackRecord() {
    }

    public int getCategoryId() {
        return this.categoryId;
    }
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
    public String getCover() {
        return this.cover;
    }
    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getEnable() {
        return this.enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getFirebaseVersion() {
        return this.firebaseVersion;
    }

    public void setFirebaseVersion(int firebaseVersion) {
        this.firebaseVersion = firebaseVersion;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMystery() {
        return this.mystery;
    }

    public void setMystery(int mystery) {
        this.mystery = mystery;
    }

    public int getPrice() {
        return this.price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public Long getPurchaseTime() {
        return this.purchaseTime;
    }

    public void setPurchaseTime(Long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getUniqueId() {
        return this.uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getVisibleDate() {
        return this.visibleDate;
    }

    public void setVisibleDate(int visibleDate) {
        this.visibleDate = visibleDate;
    }

    /**
     * Chooses the label in order. A mystery value of exactly 1 returns the mystery string whatever
     * uniqueId is. Any other value, such as 2, falls through to a lookup of uniqueId in
     * AppConfig.groupNames, and a missing entry yields the new_ string. The result for a
     * non-mystery pack therefore depends on what groupNames holds at call time.
     */
    public String getDisplayName(Context context) {
        if (mystery == 1) {
            return context.getResources().getString(R.string.mystery);
        } else {
            String name = AppConfig.groupNames.get(uniqueId);
            if (name == null) {
                return context.getResources().getString(R.string.new_);
            } else {
                return name;
            }
        }
    }

}
