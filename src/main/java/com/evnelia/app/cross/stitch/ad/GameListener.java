/*
 * Callback contract extending OnCharNumChangeListener with notifications about saving, progress,
 * counts, zoom and finishing, plus useProp, which returns a boolean to its caller.
 */
package com.evnelia.app.cross.stitch.ad;

import com.evnelia.app.cross.stitch.bean.PieceChange;
import com.evnelia.app.cross.stitch.listener.OnCharNumChangeListener;

import java.util.ArrayList;

public interface GameListener extends OnCharNumChangeListener {
    void onAutoSave();
    void onAutoSelectedChar(int startNum);

    void onColorFinishStateChange(int charIndex);

    void onFillEnd();

    void onFinish();

    void onProgressChange(int count);

    void onSinglePointMoveUp();

    void onSmartVisibleChange(ArrayList<PieceChange> list);

    void onTouched();

    void onUpdateError(int errorNum);

    void onUpdateRemain(int remainNum);

    void onZoomStateChange(boolean zooming);

    /**
     * Overload of the zoom callback above, so implementers must supply both; this one also reports
     * whether motion caused the change.
     */
    void onZoomStateChange(boolean zooming, boolean fromMotion);

    boolean useProp(int propId);
}
