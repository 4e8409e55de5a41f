/*
 * Callback pair for tutorial skip and finish; finish returns a boolean.
 */
package com.evnelia.app.cross.stitch.ad;

public interface TutorialListener {
    void onTutorialSkip();
    boolean onTutorialFinish();
}
