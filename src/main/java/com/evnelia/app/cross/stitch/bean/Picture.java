/*
 * Describes one picture asset and builds a WorkRecord from it. getModel copies the asset at path
 * into file storage and reads back its measured size. It then fills in the record's dimensions,
 * color count and flags. As a side effect it sets this object's price from the pixel area. The
 * one-argument getModel passes the mystery field as the only mystery input.
 */
package com.evnelia.app.cross.stitch.bean;

import android.content.Context;
import android.graphics.Point;

import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.util.FileHelper;

public class Picture {
    private int colors;
    private boolean hasAlreadyFills;
    private boolean hasEmptyFills;
    private boolean mystery;
    private String path;
    private int price;
    private String srcPath;
    private int tutorial;

    public Picture() {
    }

    public Picture(String path, String srcPath) {
        this.path = path;
        this.srcPath = srcPath;
        this.mystery = false;
        this.price = 0;
    }

    public int getColors() {
        return this.colors;
    }

    public WorkRecord getModel(Context context) {
        return getModel(context, this.mystery);
    }

    /**
     * Passing true for model makes a mystery record even when the mystery field is false.
     */
    public WorkRecord getModel(Context context, boolean model) {
        WorkRecord record = new WorkRecord();
        // The point starts at 0,0. Width and height are read from it after the copy call, so they
        // are whatever that call stores here.
        Point size = new Point();
        FileHelper.copyAssetToFilesMeasured(context, this.path, "pixels_bitmap", size);
        record.setPixelsBitmap("local://" + this.path);
        record.setWidth(size.x);
        record.setHeight(size.y);
        record.setRate(0);
        record.setFirebaseVersion(0);
        record.setRecentFill(null);
        record.setShared(0);
        record.setShareLink(null);
        // A color count of 0 or less falls back to 32.
        if (this.colors > 0) {
            record.setColors(this.colors);
        } else {
            record.setColors(32);
        }
        // This is a non-short-circuit OR. A mystery record gets neither a source bitmap nor
        // FLAG_BIT_4, the no-source flag.
        if (this.mystery | model) {
            record.setMystery(true);
        } else if (this.srcPath != null) {
            record.setSrcBitmap("local://" + this.srcPath);
        } else {
            record.addFlag(WorkRecord.FLAG_BIT_4);
        }
        if (this.hasAlreadyFills) {
            record.addFlag(WorkRecord.FLAG_BIT_16);
        }
        if (this.hasEmptyFills) {
            record.addFlag(WorkRecord.FLAG_BIT_8);
        }
        if (this.tutorial != 0) {
            // The tutorial value is shifted left by 5 bits before it is added as flags; for
            // example, tutorial 1 adds 32 and tutorial 3 adds 96.
            record.addFlag(this.tutorial << 5);
        }
        // Price tiers by pixel area: up to 10000 gives 150, below 30000 gives 300, and anything
        // else gives 500. For example, 100x100 = 10000 gives 150, 150x150 = 22500 gives 300 and
        // 200x200 = 40000 gives 500. The price is written to this object, not to the record.
        int wh = size.x * size.y;
        if (wh <= 10000) {
            this.price = 150;
        } else if (wh < 30000) {
            this.price = 300;
        } else {
            this.price = 500;
        }
        return record;
    }

    public String getPath() {
        return this.path;
    }

    public int getPrice() {
        return this.price;
    }

    public String getSrcPath() {
        return this.srcPath;
    }

    public int getTutorial() {
        return this.tutorial;
    }

    public boolean isHasAlreadyFills() {
        return this.hasAlreadyFills;
    }

    public boolean isHasEmptyFills() {
        return this.hasEmptyFills;
    }

    public boolean isMystery() {
        return this.mystery;
    }

    public void setColors(int colors) {
        this.colors = colors;
    }

    public void setHasAlreadyFills(boolean hasAlreadyFills) {
        this.hasAlreadyFills = hasAlreadyFills;
    }

    public void setHasEmptyFills(boolean hasEmptyFills) {
        this.hasEmptyFills = hasEmptyFills;
    }

    public void setMystery(boolean mystery) {
        this.mystery = mystery;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public void setTutorial(int tutorial) {
        this.tutorial = tutorial;
    }
}
