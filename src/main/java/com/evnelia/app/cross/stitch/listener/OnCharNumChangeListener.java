package com.evnelia.app.cross.stitch.listener;

/**
 * Told which colour the stitch view selected on its own; GameListener carries it to the screen.
 */
public interface OnCharNumChangeListener {
    void onAutoSelectedChar(int startNum);
}
