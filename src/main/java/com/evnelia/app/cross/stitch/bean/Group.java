/*
 * Holds one picture pack's fields and turns them into a PackRecord through getModel. The res list
 * of Picture entries is stored and returned, but getModel does not read it.
 */
package com.evnelia.app.cross.stitch.bean;

import android.content.Context;

import com.evnelia.app.cross.stitch.model.PackRecord;

import java.util.List;

public class Group {
    private int category;
    private String cover;
    private int id;
    private boolean mystery;
    private int price;
    private List<Picture> res;
    private int enable;

    public int getCategory() {
        return this.category;
    }

    public String getCover() {
        return this.cover;
    }

    public int getEnable() {
        return this.enable;
    }

    public int getId() {
        return this.id;
    }

    public PackRecord getModel(Context context) {
        PackRecord record = new PackRecord();
        if (!(this.cover == null || "".equals(this.cover))) {
            record.setCover("local://" + this.cover);
        }
        record.setUniqueId(this.id);
        record.setPrice(this.price);
        // The boolean is stored as the integer 1 or 0.
        record.setMystery(this.mystery ? 1 : 0);
        record.setEnable(this.enable);
        record.setCategoryId(this.category);
        // Both of these values are fixed at 0 rather than taken from any field of the pack.
        record.setVisibleDate(0);
        record.setFirebaseVersion(0);
        return record;
    }

    public int getPrice() {
        return this.price;
    }

    public List<Picture> getRes() {
        return this.res;
    }

    public boolean isMystery() {
        return this.mystery;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMystery(boolean mystery) {
        this.mystery = mystery;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setRes(List<Picture> res) {
        this.res = res;
    }
}
