/*
 * A palette swatch that draws a tinted ball, a symbol and an optional finished or protected icon
 * into a private buffer bitmap, then scales that buffer to the view's fixed size. The constructor
 * fixes the buffer, destination and text positions once. setData tints the ball and stores the
 * flags, and onDraw rebuilds the buffer on every pass. Touches only change transparency as press
 * feedback.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.util.BitmapTint;
import com.evnelia.app.cross.stitch.util.ViewUtil;

public class ColorBallView extends View {

    private Paint paint;
    private Bitmap bitmap;
    private Rect srcRect;
    private RectF dstRect;
    private RectF bgRect;
    private Bitmap ballBitmap;
    private float textX;
    private float textY;
    private int padding;
    private int cornerRadius;
    /**
     * Symbol index read by onDraw, offset by one into StitchView.symbols().
     */
    public char position;
    private boolean selected;
    private boolean finished;
    private boolean protect;
    private Bitmap bufferBitmap;
    private Canvas bufferCanvas;
    private Bitmap yesIcon;
    private Bitmap protectIcon;
    private int primaryColor;
    private int measuredWidth;
    private int measuredHeight;

    public ColorBallView(Context context) {
        this(context, null);
    }

    public ColorBallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorBallView(Context context, AttributeSet attrs, int defStyle) {
        this(context, null, null, null, 0, attrs, defStyle);
    }

    public ColorBallView(Context context, Bitmap bitmap, Bitmap yesIcon, Bitmap protectIcon, int width) {
        this(context, bitmap, yesIcon, protectIcon, width, null, 0);
        finished = false;
        selected = false;
        protect = false;
    }

    private ColorBallView(Context context, Bitmap bitmap, Bitmap yesIcon, Bitmap protectIcon, int width, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        primaryColor = context.getResources().getColor(R.color.primaryColor);
        this.yesIcon = yesIcon;
        this.protectIcon = protectIcon;
        // Inflated views get no bitmap, so the default ball resource supplies the size that every
        // later measurement depends on.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_op_colorball);
        }
        this.bitmap = bitmap;
        padding = getResources().getDimensionPixelOffset(R.dimen.dimen_1dp);
        int bufferHeight = this.bitmap.getHeight() + 2 * padding;
        // The buffer is the ball plus three fifths of its width for the symbol, with padding
        // around both; a 50x50 ball and 3 px padding give 86x56.
        int bufferWidth = this.bitmap.getWidth() + this.bitmap.getWidth() * 3 / 5 + 2 * padding;
        if (width == 0) {
            measuredWidth = bufferWidth;
            measuredHeight = bufferHeight;
            width = bufferWidth;
        } else {
            measuredWidth = width;
            measuredHeight = width * bufferHeight / bufferWidth;
        }
        bufferBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(bufferBitmap);
        bufferCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The whole buffer maps onto the measured area, so drawing scales by width / bufferWidth.
        srcRect = new Rect(0, 0, bufferWidth, bufferHeight);
        dstRect = new RectF(0, 0, width, measuredHeight);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        bgRect = new RectF();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(this.bitmap.getWidth() * 0.4f);
        paint.setFakeBoldText(true);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Horizontal centre of the strip to the right of the ball: (50 + 86) / 2 = 68 in the
        // example.
        textX = (this.bitmap.getWidth() + bufferWidth) / 2;
        // Shifts the baseline so the glyph's vertical middle sits on the ball's centre line.
        textY = this.bitmap.getHeight() / 2 + padding - (fontMetrics.ascent + fontMetrics.descent) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ballBitmap != null) {
            // The buffer is reused, so it is cleared first, or the previous selection and icons
            // would remain.
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // setData leaves a DST_OVER transfer mode on the shared paint, and it must be cleared
            // before any buffer drawing.
            paint.setXfermode(null);
            if (selected) {
                // The selected state shows as a primary-coloured border: the grey fill below
                // covers this rectangle except for the padding ring.
                bgRect.set(0, 0, bufferCanvas.getWidth(), bufferCanvas.getHeight());
                paint.setColor(primaryColor);
                paint.setStyle(Paint.Style.FILL);
                bufferCanvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, paint);
            }
            paint.setColor(0xffececec);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1f);
            bufferCanvas.drawRoundRect(new RectF(padding, padding, bufferCanvas.getWidth() - padding, bufferCanvas.getHeight() - padding), cornerRadius, cornerRadius, paint);
            paint.setStrokeWidth(0f);
            if (selected) {
                paint.setColor(primaryColor);
            } else {
                paint.setColor(0xff000000);
            }
            paint.setStyle(Paint.Style.FILL);
            // The ball and icons use a null paint; the paint set just above applies only to the
            // symbol text.
            bufferCanvas.drawBitmap(ballBitmap, padding, padding, null);
            bufferCanvas.drawText(StitchView.symbols()[position + 1], textX, textY, paint);
            // Finished takes precedence over protected, and both icons are centred on the ball,
            // not on the whole buffer.
            if (finished) {
                bufferCanvas.drawBitmap(yesIcon, padding + ((bitmap.getWidth() - yesIcon.getWidth()) / 2), (bufferCanvas.getHeight() - yesIcon.getHeight()) / 2, null);
            } else if (protect) {
                bufferCanvas.drawBitmap(protectIcon, padding + ((bitmap.getWidth() - protectIcon.getWidth()) / 2), (bufferCanvas.getHeight() - protectIcon.getHeight()) / 2, null);
            }
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawBitmap(bufferBitmap, srcRect, dstRect, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes only from the constructor; parent measure specs are ignored.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setData(int color, char position) {
        setData(color, position, false, false, false);
    }

    public void setData(int color, char position, boolean selected, boolean finished, boolean protect) {
        ballBitmap = BitmapTint.getTintedBitmap(bitmap, ballBitmap, color, cornerRadius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff000000);
        // DST_OVER paints black only under the transparent pixels of the tinted ball, filling its
        // background without covering the colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        Canvas canvas = new Canvas(ballBitmap);
        // The rectangle runs cornerRadius past the right edge, so only the left corners come out
        // rounded.
        canvas.drawRoundRect(new RectF(0, 0, ballBitmap.getWidth() + cornerRadius, ballBitmap.getHeight()), cornerRadius, cornerRadius, paint);
        this.selected = selected;
        this.finished = finished;
        this.position = position;
        this.protect = protect;
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        invalidate();
    }

    public void setProtected(boolean protect) {
        this.protect = protect;
        invalidate();
    }

    /**
     * Repeats onDraw's placement of the protected icon in buffer coordinates and converts the
     * result to view coordinates.
     */
    public RectF getProtectIconRect() {
        int targetWidth = protectIcon.getWidth();
        int targetHeight = protectIcon.getHeight();
        float left = (bitmap.getWidth() - targetWidth) / 2 + padding;
        float top = (bufferCanvas.getHeight() - targetHeight) / 2;
        float right = (float) protectIcon.getWidth() + left;
        float bottom = (float) protectIcon.getHeight() + top;
        // One width ratio scales both axes, which holds because the measured height was derived
        // from the same ratio.
        float scale = dstRect.width() / srcRect.width();
        return new RectF(left * scale, top * scale, right * scale, bottom * scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing dims the swatch to half opacity; leaving its bounds, lifting or
                // cancelling restores it.
                setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!ViewUtil.isTouchInside(this, event)) {
                    setAlpha(1);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1);
                break;
        }
        // Alpha is only feedback; super still runs the normal click handling.
        return super.onTouchEvent(event);
    }
}
