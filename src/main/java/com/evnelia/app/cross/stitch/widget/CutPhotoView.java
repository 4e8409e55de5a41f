/*
 * Lets the user position a photo inside a square frame and save the visible part. setImagePath
 * decodes and rotates the photo, and fitToView sets the starting scale and centres it. Touch
 * handling pans and pinch-zooms, with rubber-band resistance past the edges, and lifting the
 * finger animates the image back into range. Every change goes through updateRects, which turns
 * offsetX, offsetY and scale into the bitmap region and screen region that onDraw paints under a
 * rule-of-thirds grid; saveCrop writes that bitmap region to a PNG. The view must be measured
 * before fitToView runs, since every bound derives from viewSize.
 */
package com.evnelia.app.cross.stitch.widget;

import android.animation.ValueAnimator;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.evnelia.app.cross.stitch.album.SelectPhotoEntity;
import com.evnelia.app.cross.stitch.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CutPhotoView extends View {
    private Bitmap bitmap;

    /**
     * Screen position, in view pixels, of the bitmap's top-left corner; it is negative when the
     * image extends past the left or top edge.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Offsets as they were before easeOffsets damped them; gestures restart from these so the
     * damping does not compound from one move event to the next.
     */
    private float lastOffsetX;
    private float lastOffsetY;
    /**
     * View pixels per bitmap pixel.
     */
    private float scale;
    private float startOffsetY;
    private float startOffsetX;

    private Paint linePaint;
    private Paint bitmapPaint;
    private Rect srcRect;
    private RectF dstRect;
    private float[] gridPoints;
    private int viewSize;
    private double pinchStartDistance;
    /**
     * Offset range for dragging, outside which easeOffsets adds resistance. The maxima are set in
     * onMeasure, and the minima are recomputed from the current scale whenever a gesture starts or
     * the scale changes.
     */
    private float minOffsetX;
    private float maxOffsetX;
    private float minOffsetY;
    private float maxOffsetY;
    private float touchStartY;
    private float touchStartX;
    private float startScale;
    private boolean dragging;
    private ValueAnimator animator;

    public CutPhotoView(Context context) {
        this(context, null);
    }

    public CutPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CutPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Replaces an overshoot d past a bound with d raised to a power below 1, so dragging further
     * moves the image less and less; with exponent 0.9, an overshoot of 100 pixels shows as about
     * 63.
     */
    private void easeOffsets() {
        if (offsetX > maxOffsetX) {
            offsetX = maxOffsetX + (float) Math.pow(offsetX - maxOffsetX, 0.9f);
        } else if (offsetX < minOffsetX) {
            offsetX = minOffsetX - (float) Math.pow(minOffsetX - offsetX, 0.9f);
        }
        if (offsetY > maxOffsetY) {
            offsetY = maxOffsetY + (float) Math.pow(offsetY - maxOffsetY, 0.8f);
        } else if (offsetY < minOffsetY) {
            offsetY = minOffsetY - (float) Math.pow(minOffsetY - offsetY, 0.9f);
        }
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(getResources().getColor(com.creative.cross.stitch.relaxing.game.cn.R.color.white));
        linePaint.setStrokeWidth(getResources()
                .getDimensionPixelSize(com.creative.cross.stitch.relaxing.game.cn.R.dimen.dimen_1dp));

        bitmapPaint = new Paint();
        bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapPaint.setAntiAlias(true);

        srcRect = new Rect();
        dstRect = new RectF();
        gridPoints = new float[16];
    }

    /**
     * coverScale is the scale fitToView chose under the aspect limits below, and fitScale makes
     * the bitmap's shorter side exactly span the view. toggleZoom switches between the two, and
     * animateToBounds never settles below coverScale.
     */
    private float coverScale;
    private float fitScale;

    /**
     * Runs when the finger lifts. It brings the scale back between coverScale and maxScale, then
     * moves the image on each axis so that it is centred when smaller than the view and otherwise
     * covers the view with no gap, animating for 500 ms with deceleration.
     */
    private void animateToBounds() {
        float targetScale = scale;
        if (scale < coverScale) {
            targetScale = coverScale;
        } else if (scale > maxScale) {
            targetScale = maxScale;
        }

        float minX, minY, maxX, maxY;
        if (viewSize > bitmap.getWidth() * targetScale) {
            maxX = (viewSize - bitmap.getWidth() * targetScale) / 2;
            minX = maxX;
        } else {
            minX = viewSize - bitmap.getWidth() * targetScale;
            maxX = 0f;
        }
        if (viewSize > bitmap.getHeight() * targetScale) {
            maxY = (viewSize - bitmap.getHeight() * targetScale) / 2;
            minY = maxY;
        } else {
            minY = viewSize - bitmap.getHeight() * targetScale;
            maxY = 0f;
        }

        float startScale = scale;
        float startTransX = offsetX;
        float startTransY = offsetY;
        float deltaScaleX = targetScale - startScale;

        // Keep the view centre fixed while scaling, then clamp into the allowed range
        float targetX = viewSize / 2 - (viewSize / 2 - startTransX) * targetScale / startScale;
        float targetY = viewSize / 2 - (viewSize / 2 - startTransY) * targetScale / startScale;
        // Example: viewSize 1000, offsetX 100, scale 0.5 and targetScale 1 give targetX = 500 -
        // 400 * 2 = -300, which is then clamped into minX..maxX; each delta is the distance the
        // animation must cover.
        float deltaX = (targetX > maxX ? maxX : (targetX < minX ? minX : targetX)) - startTransX;
        float deltaY = (targetY > maxY ? maxY : (targetY < minY ? minY : targetY)) - startTransY;
        // Nothing to animate, so no animator is created and the field keeps whatever it held
        // before.
        if (deltaScaleX == 0 && deltaX == 0 && deltaY == 0) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // Kept so that the next touch event can cancel it and carry on from wherever it stopped.
        this.animator = animator;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                offsetX = startTransX + deltaX * f;
                offsetY = startTransY + deltaY * f;
                scale = startScale + deltaScaleX * f;
                updateRects();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Upper scale limit, set in onMeasure so that 160 bitmap pixels span the view; for a
     * 1080-pixel view that is 6.75.
     */
    private float maxScale;

    /**
     * Copies the bitmap pixels that were visible at the last updateRects into a new bitmap and
     * saves it under a fixed name in an images folder in the cache directory, creating that folder
     * when it is absent.
     */
    public void saveCrop() {
        Bitmap target = Bitmap.createBitmap(bitmap, srcRect.left, srcRect.top, srcRect.width(), srcRect.height());
        File dir = new File(getContext().getCacheDir(), "images");
        if (!dir.exists()) {
            dir.mkdir();
        }
        FileHelper.saveBitmapPng(target, new File(dir, "import_photo.png"));
    }

    public void fitToView() {
        if (bitmap == null) {
            return;
        }
        // Picks the largest scale at which the visible bitmap region keeps an aspect ratio between
        // minAspect and maxAspect. Example: a 2000x500 bitmap gives max(min(2000, 955), min(500,
        // 2500)) = 955, so 955 by 500 bitmap pixels fill the view width, a 1.91:1 ratio. A square
        // bitmap simply fills the view.
        scale = viewSize / Math.max(Math.min(bitmap.getWidth(), maxAspect * bitmap.getHeight()), Math.min(bitmap.getHeight(), bitmap.getWidth() / minAspect));
        coverScale = scale;
        fitScale = (float) viewSize / Math.min(bitmap.getWidth(), bitmap.getHeight());
        offsetX = (viewSize - bitmap.getWidth() * scale) / 2;
        offsetY = (viewSize - bitmap.getHeight() * scale) / 2;
        updateRects();
    }

    /**
     * Switches between coverScale and fitScale and re-centres, without animation. Below
     * coverScale, or exactly at fitScale, it goes to coverScale; above fitScale, or exactly at
     * coverScale, it goes to fitScale; in between, it goes to whichever is nearer by ratio.
     * Example: coverScale 1, fitScale 2 and scale 1.2 compare 1.2 with 2/1.2 ≈ 1.67, so coverScale
     * is chosen.
     */
    public void toggleZoom() {
        if (scale < coverScale) {
            scale = coverScale;
        } else if (scale == fitScale) {
            scale = coverScale;
        } else if (scale > fitScale || scale == coverScale ) {
            scale = fitScale;
        } else {
            if (scale / coverScale < fitScale / scale) {
                scale = coverScale;
            } else {
                scale = fitScale;
            }
        }
        offsetX = (viewSize - bitmap.getWidth() * scale) / 2;
        offsetY = (viewSize - bitmap.getHeight() * scale) / 2;
        updateRects();
    }

    /**
     * Narrowest and widest width-to-height ratios of the region fitToView leaves visible.
     */
    private float minAspect = 4f/5;
    private float maxAspect = 1.91f/1;

    /**
     * Clips the scaled bitmap to the square view. Where the image overhangs an edge, dstRect stops
     * at that edge and srcRect skips the hidden bitmap pixels, truncated to whole pixels. Where a
     * gap remains, dstRect starts inside the view and srcRect keeps the full bitmap edge. Example:
     * viewSize 1000, a 2000x1000 bitmap, scale 1, offsetX -500 and offsetY 0 give srcRect
     * 500,0,1500,1000 and dstRect 0,0,1000,1000.
     */
    public void updateRects() {
        if (bitmap == null) {
            return;
        }
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        dstRect.set(0, 0, viewSize, viewSize);
        if (offsetX < 0) {
            dstRect.left = 0;
            srcRect.left = (int) (-offsetX / scale);
        } else {
            dstRect.left = offsetX;
            srcRect.left = 0;
        }
        if (offsetY < 0) {
            dstRect.top = 0;
            srcRect.top = (int) (-offsetY / scale);
        } else {
            dstRect.top = offsetY;
            srcRect.top = 0;
        }

        float right = offsetX + bitmap.getWidth() * scale - viewSize;
        if (right > 0) {
            dstRect.right = viewSize;
            srcRect.right = (int) (bitmap.getWidth() - right / scale);
        } else {
            dstRect.right = viewSize + right;
            srcRect.right = bitmap.getWidth();
        }
        float bottom = offsetY + bitmap.getHeight() * scale - viewSize;
        if (bottom > 0) {
            dstRect.bottom = viewSize;
            srcRect.bottom = (int) (bitmap.getHeight() - bottom / scale);
        } else {
            dstRect.bottom = viewSize + bottom;
            srcRect.bottom = bitmap.getHeight();
        }
        // Four lines of four floats each (start x, start y, end x, end y) for drawLines: two
        // vertical lines at thirds of dstRect's width, then two horizontal lines at thirds of its
        // height, so the grid spans only the visible image.
        gridPoints[0] = dstRect.left + dstRect.width() / 3f;
        gridPoints[1] = dstRect.top;
        gridPoints[2] = dstRect.left + dstRect.width() / 3f;
        gridPoints[3] = dstRect.bottom;
        gridPoints[4] = dstRect.left + dstRect.width() * 2f / 3f;
        gridPoints[5] = dstRect.top;
        gridPoints[6] = dstRect.left + dstRect.width() * 2f / 3f;
        gridPoints[7] = dstRect.bottom;

        gridPoints[8] = dstRect.left;
        gridPoints[9] = dstRect.top + dstRect.height() / 3f;
        gridPoints[10] = dstRect.right;
        gridPoints[11] = dstRect.top + dstRect.height() / 3f;
        gridPoints[12] = dstRect.left;
        gridPoints[13] = dstRect.top + dstRect.height() * 2f / 3f;
        gridPoints[14] = dstRect.right;
        gridPoints[15] = dstRect.top + dstRect.height() * 2f / 3f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
            canvas.drawLines(gridPoints, linePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is always square and sized by the width spec alone. The maxima let the image's
        // top-left corner come a third of the way into the view before resistance starts.
        viewSize = MeasureSpec.getSize(widthMeasureSpec);
        maxOffsetX = viewSize / 3f;
        maxOffsetY = viewSize / 3f;
        maxScale = viewSize / 160f;
        setMeasuredDimension(viewSize, viewSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops any running snap-back animation, so the touch continues from the image's current
        // position.
        if (animator != null) {
            animator.cancel();
        }
        if (bitmap == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                pinchStartDistance = 0;
                touchStartX = event.getX();
                touchStartY = event.getY();
                // Lets the image's right and bottom edges come in as far as two thirds of the view
                // before resistance starts.
                minOffsetX = viewSize * 2f/3 - bitmap.getWidth() * scale;
                minOffsetY = viewSize * 2f/3 - bitmap.getHeight() * scale;
                startOffsetX = lastOffsetX = offsetX;
                startOffsetY = lastOffsetY = offsetY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    dragging = false;
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    double distance = Math.sqrt(dx * dx + dy * dy);
                    float x2 = (event.getX(0) + event.getX(1)) / 2;
                    float y2 = (event.getY(0) + event.getY(1)) / 2;
                    // The first two-finger move records the baseline: finger distance, midpoint,
                    // scale and the undamped offsets.
                    if (pinchStartDistance == 0) {
                        pinchStartDistance = distance;
                        touchStartX = x2;
                        touchStartY = y2;
                        startScale = scale;
                        startOffsetX = lastOffsetX;
                        startOffsetY = lastOffsetY;
                    } else {
                        // Scale follows the ratio of finger distance to the baseline. The offsets
                        // keep the bitmap point that was under the starting midpoint under the
                        // current midpoint, so the image also follows the fingers as they move.
                        scale = startScale * (float) (distance / pinchStartDistance);
                        offsetX = startOffsetX + x2 - (touchStartX) - (touchStartX - startOffsetX) * (scale / startScale - 1);
                        offsetY = startOffsetY + y2 - (touchStartY) - (touchStartY - startOffsetY) * (scale / startScale - 1);
                        minOffsetX = viewSize * 2f/3 - bitmap.getWidth() * scale;
                        minOffsetY = viewSize * 2f/3 - bitmap.getHeight() * scale;
                        lastOffsetX = offsetX;
                        lastOffsetY = offsetY;
                        easeOffsets();
                        updateRects();
                    }
                } else {
                    if (dragging) {
                        offsetX = event.getX() - touchStartX + startOffsetX;
                        offsetY = event.getY() - touchStartY + startOffsetY;
                        lastOffsetX = offsetX;
                        lastOffsetY = offsetY;
                        easeOffsets();
                        updateRects();
                    } else {
                        // Back to one finger after a pinch, the drag restarts from the remaining
                        // finger and the last undamped offsets, so the image does not jump.
                        dragging = true;
                        pinchStartDistance = 0;
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        startOffsetX = lastOffsetX;
                        startOffsetY = lastOffsetY;
                        minOffsetX = viewSize * 2f/3 - bitmap.getWidth() * scale;
                        minOffsetY = viewSize * 2f/3 - bitmap.getHeight() * scale;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                animateToBounds();
                break;
        }
        return true;
    }

    public void setImagePath(SelectPhotoEntity bean) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int targetPixel = dm.heightPixels * dm.widthPixels;
        Bitmap b;
        ExifInterface exif = null;
        int rotate = 0;
        Log.i("CutPhotoViewTag", "setImagePath: " + bean.id + "\t" + bean.url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the photo is read through its MediaStore URI, built from bean.id, and
            // decoded whole without subsampling. An OutOfMemoryError or any other exception ends
            // the call and leaves the previous bitmap in place.
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bean.id);

            InputStream inputStream = null;
            try {
                inputStream = getContext().getContentResolver().openInputStream(contentUri);
                b = BitmapFactory.decodeStream(inputStream);
                Log.i("CutPhotoViewTag", "setImagePath:b " + b);
            } catch (OutOfMemoryError e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The stream is one-way, so a new one is opened to read the EXIF data
            try {
                inputStream = getContext().getContentResolver().openInputStream(contentUri);
                if (inputStream != null) {
                    exif = new ExifInterface(inputStream);
                }
            } catch (Exception e) {
                // Without EXIF data the image is shown unrotated
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Before Q the photo and its EXIF data are read from the path in bean.url; if EXIF
            // cannot be read, the image is not rotated.
            String pathResult = bean.url;
            try {
                exif = new ExifInterface(pathResult);
            } catch (IOException ignored) {
            }
            BitmapFactory.decodeFile(pathResult, bounds);
            int bitmapPixels = bounds.outWidth * bounds.outHeight;
            int outSampleSize = 1;
            // Each doubling of the sample size quarters the pixel count, and the loop stops once
            // the image has no more pixels than the screen. Example: a 4000x3000 photo (12,000,000
            // pixels) on a 1080x2400 screen (2,592,000 pixels) goes from 12M to 3M to 750K, giving
            // inSampleSize 4.
            while (bitmapPixels > targetPixel) {
                bitmapPixels /= 4;
                outSampleSize *= 2;
            }
            bounds.inJustDecodeBounds = false;
            if (outSampleSize > 1) {
                bounds.inSampleSize = outSampleSize;
            }
            try {
                b = BitmapFactory.decodeFile(pathResult, bounds);
                Log.i("CutPhotoViewTag", "setImagePath:a " + b);
            } catch (OutOfMemoryError e) {
                return;
            }
        }

        if (b == null) {
            return;
        }
        int bitmapPixels = b.getWidth() * b.getHeight();
        float outSampleSize = 2f;
        do {
            bitmapPixels /= 4;
            outSampleSize /= 2;
        } while (bitmapPixels > targetPixel);
        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three pure rotations are mapped; mirrored or undefined orientations leave
            // rotate at 0.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        }

        if (rotate == 0 && outSampleSize == 0) {
            bitmap = b;
        } else {
            Matrix matrix = new Matrix();
            int width = b.getWidth();
            int height = b.getHeight();
            matrix.setRotate(rotate);
            matrix.postScale(outSampleSize, outSampleSize);
            bitmap = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
        }
        fitToView();
    }
}
