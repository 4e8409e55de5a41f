/*
 * Single-method callback for a dialog button press; it returns a boolean.
 */
package com.evnelia.app.cross.stitch.ad;

public interface DialogListener {
    boolean onDialogButtonClick(int dialogID);
}
