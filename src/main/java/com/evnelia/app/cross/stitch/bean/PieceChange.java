package com.evnelia.app.cross.stitch.bean;

/**
 * One range change of the visible colour list: count entries inserted (or removed) at start.
 */
public class PieceChange {
    private final boolean insert;
    private final int start;
    private final int count;

    public PieceChange(boolean insert, int start, int count) {
        this.insert = insert;
        this.start = start;
        this.count = count;
    }

    public boolean isInsert() {
        return this.insert;
    }

    public int getStart() {
        return this.start;
    }

    public int getCount() {
        return this.count;
    }
}
