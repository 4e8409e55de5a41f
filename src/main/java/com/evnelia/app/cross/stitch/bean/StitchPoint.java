/*
 * Mutable grid coordinate whose constructor takes the row before the column.
 */
package com.evnelia.app.cross.stitch.bean;

public class StitchPoint {
    public int column;
    public int row;

    public StitchPoint(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
