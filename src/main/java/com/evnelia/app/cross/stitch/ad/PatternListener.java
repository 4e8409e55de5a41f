/*
 * Callback contract for pattern drawing: pixel, bitmap and region changes, invalidation and
 * refresh. Two state-save calls hand over the piece, error, fill and error-piece grids with the
 * color map, and one of them also passes a bitmap.
 */
package com.evnelia.app.cross.stitch.ad;

import android.graphics.Bitmap;

import com.evnelia.app.cross.stitch.bean.ColorSymbol;

import java.util.Map;

public interface PatternListener {
    void onBitmapUpdate(int startX, int startY, Bitmap bitmap);

    void onInvalidate();

    void onPixelUpdate(int x, int y, int color, boolean b);

    void onPixelVisibleChange(int x, int y, boolean visible);

    void onRefresh();

    void onRegionChange(int startCol, int startRow, int endCol, int endRow);

    void onStateSave(char[][] pieces, boolean[][] errors, boolean[][] fills, char[][] errorPieces, Map<Character, ColorSymbol> colorMap);

    void onStateSaveWithBitmap(char[][] pieces, boolean[][] errors, boolean[][] fills, char[][] errorPieces, Map<Character, ColorSymbol> colorMap,Bitmap bitmap);
}
