/*
 * Single-method callback reporting a selected position as an int.
 */
package com.evnelia.app.cross.stitch.ad;

public interface CharSelectListener {
    void onSelectedCharAtPosition(int position);
}
