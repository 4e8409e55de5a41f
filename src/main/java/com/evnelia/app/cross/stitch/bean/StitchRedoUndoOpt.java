/*
 * Holds one undo or redo step on a grid cell as its row, column, new pos and previous oldPos.
 * Equality and hashing use all four fields, so two steps match only when every value agrees.
 */
package com.evnelia.app.cross.stitch.bean;

public final class StitchRedoUndoOpt {
    private int column;
    private final int oldPos;
    private int pos;
    private int row;

    public StitchRedoUndoOpt(int row, int column, int pos, int oldPos) {
        this.row = row;
        this.column = column;
        this.pos = pos;
        this.oldPos = oldPos;
    }

    public final int getColumn() {
        return this.column;
    }

    public final int getOldPos() {
        return this.oldPos;
    }

    public final int getPos() {
        return this.pos;
    }

    public final int getRow() {
        return this.row;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StitchRedoUndoOpt)) {
            return false;
        }
        StitchRedoUndoOpt stitchRedoUndoOpt = (StitchRedoUndoOpt) other;
        return this.row == stitchRedoUndoOpt.row && this.column == stitchRedoUndoOpt.column && this.pos == stitchRedoUndoOpt.pos && this.oldPos == stitchRedoUndoOpt.oldPos;
    }

    public int hashCode() {
        // Standard fold with multiplier 31; for example, row 1, column 2, pos 3 and oldPos 4 gives
        // ((1*31+2)*31+3)*31+4 = 31810.
        return (((((this.row * 31) + this.column) * 31) + this.pos) * 31) + this.oldPos;
    }

    public String toString() {
        return "StitchRedoUndoOpt(row=" + this.row + ", column=" + this.column + ", pos=" + this.pos + ", oldPos=" + this.oldPos + ")";
    }
}
