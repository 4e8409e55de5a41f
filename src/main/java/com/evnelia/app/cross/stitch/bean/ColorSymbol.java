/*
 * Pairs a palette symbol with its color and bitmap, which are fixed at construction, and a
 * remaining count that the increment, decrement and reset calls change in place.
 */
package com.evnelia.app.cross.stitch.bean;

import android.graphics.Bitmap;

public class ColorSymbol {
    private Bitmap bitmap;
    private int color;
    private int remainNum;
    private char symbol;

    public ColorSymbol(char symbol, int color, Bitmap bitmap, int remainNum) {
        this.symbol = symbol;
        this.color = color;
        this.bitmap = bitmap;
        this.remainNum = remainNum;
    }

    public void decrementRemain() {
        // There is no lower bound, so decrementing at 0 gives -1.
        this.remainNum--;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getColor() {
        return this.color;
    }

    public int getRemainNum() {
        return this.remainNum;
    }

    public char getSymbol() {
        return this.symbol;
    }

    public void incrementRemain() {
        this.remainNum++;
    }

    public void resetRemain() {
        this.remainNum = 0;
    }
}
