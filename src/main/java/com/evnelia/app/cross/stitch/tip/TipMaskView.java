/*
 * Draws a dimming layer with cut-out highlight areas. The dark area is kept as a set of rectangles
 * covering the view minus the highlights. Each highlight is painted at an adjustable alpha, and in
 * circle mode a round hole is punched through an offscreen bitmap. addHighlight splits the mask
 * rectangles around each new highlight and grows boundaryRect, the bounding box that callers use
 * to place hint views. viewWidth/viewHeight are set only in onMeasure, so highlights should be
 * added after measurement; reset clears all highlight state.
 */
package com.evnelia.app.cross.stitch.tip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;

import java.util.HashSet;
import java.util.Set;

public class TipMaskView extends View {

    private int padding;
    private int viewWidth;
    private int viewHeight;
    private Rect boundaryRect;
    /**
     * Rectangles that together cover the view minus the highlights. An empty set means no
     * highlight, and onDraw then dims the whole view.
     */
    private Set<Rect> maskRects;
    private int backgroundColor;
    private Paint clearPaint;
    private Paint circlePaint;
    private Paint maskPaint;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private Rect touchableRect;
    /**
     * Matches the alpha of backgroundColor, so the full-view fill and the rectangle mask look the
     * same.
     */
    private int maskAlpha;
    /**
     * The alpha drawn over highlight areas, from 0 (fully clear) up to maskAlpha.
     */
    private int highlightAlpha;

    public TipMaskView(Context context) {
        super(context, null, 0);
        maskRects = new HashSet<>();
        highlights = new HashSet<>();
        backgroundColor = 0xb3000000;
        maskAlpha = 0xB3;

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(0xff000000);
        maskPaint.setAlpha(maskAlpha);

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(0xff000000);
        // highlightAlpha is still 0 here, so clearPaint starts fully transparent.
        clearPaint.setAlpha(highlightAlpha);

        boundaryRect = new Rect();
        padding = getResources().getDimensionPixelSize(R.dimen.dimen_24dp);
        touchableRect = null;
    }

    /**
     * An overlapping rect is replaced by up to four pieces: the left strip, then the top, right
     * and bottom strips of what remains. For example, rect (0,0,1000,2000) minus (400,500,600,700)
     * gives (0,0,400,2000), (400,0,1000,500), (600,500,1000,2000) and (400,700,600,2000).
     */
    private void subtractHighlight(Rect rect, Rect highlight) {
        if (rect.bottom < highlight.top
                || rect.right < highlight.left
                || rect.top > highlight.bottom
                || rect.left > highlight.right)
            return;

        // The rect is removed before its fields change, because the set finds it by a hash that
        // depends on its coordinates.
        maskRects.remove(rect);

        if (rect.left < highlight.left) {
            Rect rect1 = new Rect(rect.left, rect.top, highlight.left, rect.bottom);
            rect.left = highlight.left;

            maskRects.add(rect1);
        }

        if (rect.top < highlight.top) {
            Rect rect1 = new Rect(rect.left, rect.top, rect.right, highlight.top);
            rect.top = highlight.top;

            maskRects.add(rect1);
        }

        if (rect.right > highlight.right) {
            Rect rect1 = new Rect(highlight.right, rect.top, rect.right, rect.bottom);
            rect.right = highlight.right;

            maskRects.add(rect1);
        }

        if (rect.bottom > highlight.bottom) {
            Rect rect1 = new Rect(rect.left, highlight.bottom, rect.right, rect.bottom);

            maskRects.add(rect1);
        }
    }

    /**
     * reset leaves the box inverted (left=viewWidth, right=0), so the first highlight's edges
     * replace all four sides.
     */
    private void expandBoundary(Rect rect) {
        boundaryRect.left = rect.left < boundaryRect.left ? rect.left : boundaryRect.left;
        boundaryRect.top = rect.top < boundaryRect.top ? rect.top : boundaryRect.top;
        boundaryRect.right = rect.right > boundaryRect.right ? rect.right : boundaryRect.right;
        boundaryRect.bottom = rect.bottom > boundaryRect.bottom ? rect.bottom : boundaryRect.bottom;
    }

    public void addHighlight(Rect rect) {
        if (maskRects.isEmpty()) {
            // The first highlight seeds the mask with a rectangle covering the full view.
            maskRects.add(new Rect(0, 0, viewWidth, viewHeight));
        }

        expandBoundary(rect);

        highlights.add(rect);

        // Iterates over a copy because subtractHighlight adds to and removes from maskRects.
        Set<Rect> rects = new HashSet<>(maskRects);
        for (Rect r : rects) {
            subtractHighlight(r, rect);
        }
    }

    private Set<Rect> highlights;

    public void setHighlights(Set<Rect> rects) {
        reset();

        for (Rect r : rects) {
            addHighlight(r);
        }
    }

    public void reset() {
        // The inverted box lets expandBoundary work. Its bottom stays 0 until a highlight is
        // added, which computeTipPosition checks.
        boundaryRect.set(viewWidth, viewHeight, 0, 0);
        maskRects.clear();
        highlights.clear();
        touchableRect = null;
    }

    /**
     * Centres a box under the bounding box and clamps it padding away from the side edges, or
     * centres it in the view if it is too wide. For example, with padding 60, centerX 100 and
     * width 400, the first left is -100, which becomes 60.
     */
    public Point computeTipPosition(int width, int height) {
        int left;

        left = boundaryRect.centerX() - width / 2;

        if (left < padding) {
            if (width < viewWidth - padding * 2)
                left = padding;
            else
                left = (viewWidth - width) / 2;
        } else if (left + width + padding > viewWidth) {
            if (width < viewWidth - padding * 2)
                left = viewWidth - padding - width;
            else
                left = (viewWidth - width) / 2;
        }


        int top = boundaryRect.bottom + padding;

        // A zero bottom means no highlight since reset. centerY is then viewHeight/2, so the box
        // is centred in the view.
        if (boundaryRect.bottom == 0) {
            top = boundaryRect.centerY() - height / 2;
        } else if (viewHeight - top < height + padding) {
            // Puts the box above the highlight if it fits there, and otherwise against the bottom
            // edge.
            if (boundaryRect.top - padding > height + padding)
                top = boundaryRect.top - padding - height;
            else
                top = viewHeight - padding - height;
        }

        return new Point(left, top);
    }

    public boolean isInsideHighlight(float x, float y) {
        // Uses strict comparisons, so edges do not count. A touchable rect, when set, replaces the
        // highlight test.
        if (touchableRect != null) {
            return (x > touchableRect.left && x < touchableRect.right &&
                    y > touchableRect.top && y < touchableRect.bottom);
        } else {
            for (Rect rect : highlights) {
                if ((x > rect.left && x < rect.right &&
                        y > rect.top && y < rect.bottom)) {
                    return true;
                }
            }
        }

        return false;
    }

    public Rect getBoundaryRect() {
        // Returns the live object, so callers see later changes made by reset and addHighlight.
        return boundaryRect;
    }

    public Point getCenter() {
        return new Point(boundaryRect.centerX(), boundaryRect.centerY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maskRects.isEmpty()) {
            canvas.drawColor(backgroundColor);
        } else {
            for (Rect rect : maskRects) {
                canvas.drawRect(rect, maskPaint);
            }
            for (Rect rect : highlights) {
                if (circleMode) {
                    // The cache is reused while the width and height match.
                    if (cacheBitmap == null || cacheBitmap.getWidth() != rect.width()
                            || cacheBitmap.getHeight() != rect.height()) {
                        cacheBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                        cacheCanvas = new Canvas(cacheBitmap);
                        cacheCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                        circlePaint = new Paint();
                        circlePaint.setAntiAlias(true);
                        circlePaint.setStrokeJoin(Paint.Join.ROUND);
                        circlePaint.setStrokeCap(Paint.Cap.ROUND);
                        circlePaint.setColor(0xff000000);
                        circlePaint.setStyle(Paint.Style.FILL);
                        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    }

                    // Overlapping layers with alphas h and a combine to h + a(255-h)/255. Solving
                    // for maskAlpha gives a = (maskAlpha-h)*255/(255-h), so the bitmap's corners
                    // match the mask: with maskAlpha 179, h=0 gives 179 and h=89 gives 138. The
                    // CLEAR circle then leaves only the h layer inside the circle.
                    canvas.drawRect(rect, clearPaint);
                    cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    cacheCanvas.drawColor(Color.argb((maskAlpha - highlightAlpha) * 255 / (255 - highlightAlpha), 0, 0, 0));
                    // The radius is half the bitmap width, so the circle fills a square highlight.
                    cacheCanvas.drawCircle(cacheBitmap.getWidth() / 2.0f, cacheBitmap.getHeight() / 2.0f, cacheBitmap.getWidth() / 2.0f, circlePaint);
                    canvas.drawBitmap(cacheBitmap, rect.left, rect.top, null);
                } else {
                    // At alpha 0 nothing is drawn, which leaves the rectangle fully clear.
                    if (highlightAlpha != 0) {
                        canvas.drawRect(rect, clearPaint);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the spec sizes as given, which addHighlight and reset use as the view's extent.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    private boolean circleMode;

    /**
     * Turning circle mode off drops the cached bitmap, which onDraw rebuilds when the mode is
     * turned back on.
     */
    public void setCircleMode(boolean circleMode) {
        this.circleMode = circleMode;
        if (!circleMode) {
            cacheCanvas = null;
            cacheBitmap = null;
            circlePaint = null;
        }
    }

    public void setHighlightAlpha(float value) {
        // Scales the mask alpha. For example, 0.5 gives (int)(179*0.5) = 89, and 0 makes the
        // highlight fully clear.
        highlightAlpha = (int) (maskAlpha * value);
        clearPaint.setAlpha(highlightAlpha);
        invalidate();
    }

    public void setTouchableRect(Rect touchableRect) {
        this.touchableRect = touchableRect;
    }
}
