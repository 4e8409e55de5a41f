/*
 * Holds one stitch action at a row and column, together with whether it removed a stitch and a
 * char value named charPos. All fields are set only by the constructor.
 */
package com.evnelia.app.cross.stitch.bean;

public class StitchRecord {
    private int column;
    private char charPos;
    private boolean remove;
    private int row;

    public StitchRecord(int row, int column, boolean remove, char charPos) {
        this.row = row;
        this.column = column;
        this.remove = remove;
        this.charPos = charPos;
    }

    public char getCharPos() {
        return this.charPos;
    }

    public int getColumn() {
        return this.column;
    }

    public int getRow() {
        return this.row;
    }

    public boolean isRemove() {
        return this.remove;
    }
}
