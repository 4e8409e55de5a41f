/*
 * Shows a photo read from the app cache directory, sized to the photo's aspect ratio with a
 * rule-of-thirds grid on top, and rotates it on request. onMeasure fits the view to the photo and
 * resets the matrix to an unrotated fit. applyRotation rebuilds the matrix to centre, enlarge and
 * rotate the photo, and getBaseBitmap repeats that transform into a small off-screen bitmap. After
 * setImportBitmap, onDraw shows that bitmap stretched without filtering, until applyRotation
 * clears it. The file must exist when the view is built, because measuring and drawing use the
 * loaded photo.
 */
package com.evnelia.app.cross.stitch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;

import java.io.File;

public class EditPhotoView extends View
{
    private float rotation;
    private float[] gridLines;// two vertical and two horizontal lines splitting the view in thirds
    private Bitmap photo;
    private Rect photoRect, srcRect, dstRect;
    private Matrix matrix;
    /**
     * Radians between the photo's diagonal and its shorter side; as the arctangent of long over
     * short it is at least 45 degrees.
     */
    private double diagonalAngle;
    private Paint linePaint;
    private Paint bitmapPaint = new Paint();
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);

    private int viewWidth, viewHeight;
    private Bitmap importedBitmap;

    public EditPhotoView(Context context)
    {
        this(context, null);
    }

    public EditPhotoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public EditPhotoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        srcRect = new Rect();
        dstRect = new Rect();
        loadImportPhoto();
    }

    private void loadImportPhoto()
    {
        File imageDir = new File(getContext().getCacheDir(), "images");
        if (!imageDir.exists()) imageDir.mkdir();

        File file = new File(imageDir, "import_photo.png");
        // If the file is missing, photo, matrix, gridLines and linePaint stay null.
        if (!file.exists()) return;

        photo = BitmapFactory.decodeFile(file.getAbsolutePath());

        photoRect = new Rect();
        photoRect.set(0, 0, photo.getWidth(), photo.getHeight());

        if (photo.getHeight() > photo.getWidth())
            diagonalAngle = Math.atan((float) photo.getHeight() / photo.getWidth());
        else
            diagonalAngle = Math.atan((float) photo.getWidth() / photo.getHeight());

        rotation = 0;
        matrix = new Matrix();

        gridLines = new float[16];

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(getResources().getColor(R.color.white));
        linePaint.setStrokeWidth(getResources().getDimensionPixelSize(com.creative.cross.stitch.relaxing.game.cn.R.dimen.dimen_1dp));

        bitmapPaint.setFilterBitmap(false);
    }

    /**
     * Stores the angle for getBaseBitmap without changing the matrix or redrawing.
     */
    public void setPhotoRotation(float rotation)
    {
        this.rotation = rotation;
    }

    /**
     * Needs onMeasure to have run first, because the matrix is built from viewWidth and
     * viewHeight.
     */
    public void applyRotation(float rotation)
    {
        importedBitmap = null;
        this.rotation = rotation;

        // Folds any angle into 0..90: take the floored remainder by 180, then mirror anything
        // above 90. -30 becomes 150 and then 30, and 200 becomes 20.
        float current = rotation / 180F;
        current = rotation - (current < 0 ? (int) (current - 1) : (int) current) * 180;
        if (current >= 90)
            current = 180 - current;

        double a = current * Math.PI / 180;
        double ratio;
        // Both branches give cos(|diagonalAngle - a|) / cos(diagonalAngle). This is 1 at 0
        // degrees, sqrt 2 for a square photo at 45, and never below 1 for a folded angle.
        if (a < diagonalAngle)
            ratio = Math.cos(diagonalAngle - a) / Math.cos(diagonalAngle);
        else
            ratio = Math.cos(a - diagonalAngle) / Math.cos(diagonalAngle);

        // The base scale fits the photo's width to the view, and ratio enlarges the rotated photo.
        float scale = (float) ratio * viewWidth / photo.getWidth();
        // Order matters: centre the photo in the view, scale about the view centre, then rotate
        // about that same centre.
        matrix.setTranslate((viewWidth - photo.getWidth()) / 2F, (viewHeight - photo.getHeight()) / 2F);
        matrix.postScale(scale, scale, viewWidth / 2F, viewHeight / 2F);
        matrix.postRotate(rotation, viewWidth / 2F, viewHeight / 2F);

        invalidate();
    }

    public Bitmap getBaseBitmap()
    {
        // The output's longer side is 240 px and it keeps the view's aspect ratio, so a 1080x720
        // view gives 240x160.
        float viewWidth = 240, viewHeight = 240;
        if (this.viewWidth>this.viewHeight)
            viewHeight = viewWidth * this.viewHeight / this.viewWidth;
        else
            viewWidth = viewHeight * this.viewWidth/this.viewHeight;

        // Same folding and ratio as applyRotation, with a local matrix so the on-screen transform
        // stays as it is; no grid is drawn.
        float current = rotation / 180F;
        current = rotation - (current < 0 ? (int) (current - 1) : (int) current) * 180;
        if (current >= 90)
            current = 180 - current;

        double a = current * Math.PI / 180;
        double ratio;
        if (a < diagonalAngle)
            ratio = Math.cos(diagonalAngle - a) / Math.cos(diagonalAngle);
        else
            ratio = Math.cos(a - diagonalAngle) / Math.cos(diagonalAngle);

        float scale = (float) ratio * viewWidth / photo.getWidth();

        Matrix matrix = new Matrix();
        matrix.setTranslate((viewWidth - photo.getWidth()) / 2F, (viewHeight - photo.getHeight()) / 2F);
        matrix.postScale(scale, scale, viewWidth / 2F, viewHeight / 2F);
        matrix.postRotate(this.rotation, viewWidth / 2F, viewHeight / 2F);

        Bitmap out = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(photo, matrix, null);
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (importedBitmap != null)
        {
            srcRect.set(0, 0, importedBitmap.getWidth(), importedBitmap.getHeight());
            dstRect.set(0, 0, viewWidth, viewHeight);

            // The filter clears FILTER_BITMAP_FLAG, so the stretched bitmap keeps hard pixel
            // edges.
            canvas.setDrawFilter(drawFilter);
            canvas.drawBitmap(importedBitmap, srcRect, dstRect, bitmapPaint);
        }
        else
        {
            canvas.drawBitmap(photo, matrix, null);
            canvas.drawLines(gridLines, linePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Cross-multiplied aspect test: a relatively wider photo fills the width, otherwise the
        // height. A 400x300 photo in 1000x1000 gives 1000x750, using integer division.
        if (photo.getWidth() * height > photo.getHeight() * width)
        {
            viewWidth = width;
            viewHeight = viewWidth * photo.getHeight() / photo.getWidth();
        }
        else
        {
            viewHeight = height;
            viewWidth = viewHeight * photo.getWidth() / photo.getHeight();
        }

        // The transform is rebuilt without rotation on every measure.
        matrix.setTranslate((viewWidth - photo.getWidth()) / 2F, (viewHeight - photo.getHeight()) / 2F);
        float scale = viewWidth / (float) photo.getWidth();
        matrix.postScale(scale, scale, viewWidth / 2F, viewHeight / 2F);

        // Four lines as x0,y0,x1,y1 groups: verticals at one and two thirds of the width (indices
        // 0-7) and horizontals at one and two thirds of the height (8-15).
        gridLines[2] = gridLines[0] = viewWidth / 3F;
        gridLines[1] = gridLines[5] = 0;

        gridLines[12] = gridLines[8] = 0;
        gridLines[10] = gridLines[14] = viewWidth;

        gridLines[7] = gridLines[3] = viewHeight;
        gridLines[11] = gridLines[9] = viewHeight / 3F;

        gridLines[6] = gridLines[4] = viewWidth * 2 / 3F;
        gridLines[13] = gridLines[15] = viewHeight * 2 / 3F;

        // The fitted size replaces whatever super.onMeasure set.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setImportBitmap(Bitmap bitmap)
    {
        this.importedBitmap = bitmap;
        invalidate();
    }
}
