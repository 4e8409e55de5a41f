/*
 * Paints a background that fills the view: a repeating tile pattern in newMode, otherwise a bitmap
 * drawn at its own size or scaled over the view. An optional pixel bitmap is then laid over the
 * whole view at low opacity. Both setters only store their values and call no invalidate, so the
 * caller must request a redraw.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class ShareAnimatorBgView extends View {
    private Bitmap backgroundBitmap;
    private Bitmap pixelBitmap;
    private Paint  backgroundPaint;
    private Paint pixelPaint;
    private Rect   dstRect = new Rect();
    private Rect   srcRect = new Rect();
    private boolean newMode;

    public ShareAnimatorBgView(Context context) {
        this(context, null);
    }

    public ShareAnimatorBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareAnimatorBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
        backgroundPaint = new Paint();
        Bitmap start = BitmapFactory.decodeResource(getResources(), R.drawable.bg_piece5);
        // The shader repeats the tile image in both directions, so drawRect with this paint tiles
        // the whole view.
        backgroundPaint.setShader(new BitmapShader(start, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        pixelPaint = new Paint();
        // Alpha 35 out of 255 leaves the overlay faint.
        pixelPaint.setAlpha(35);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dstRect.set(0, 0, getWidth(), getHeight());
        if(newMode){
            canvas.drawRect(dstRect, backgroundPaint);
        }else {
            // A view narrower than the bitmap gets it unscaled at the origin, with the excess cut
            // off at the view's edge.
            if (getWidth() < backgroundBitmap.getWidth()) {
                canvas.drawBitmap(backgroundBitmap,0,0,null);
            } else {
                // Takes the full bitmap width and a height matching the view's aspect ratio. A
                // 1080-wide bitmap on a 1440x2560 view gives a source height of 1080 * 2560 / 1440
                // = 1920.
                srcRect.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getWidth() * getHeight() / getWidth());
                canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, null);
            }
        }
        // A local copy keeps the null check and the draw on the same bitmap.
        Bitmap pixelBitmap = this.pixelBitmap;
        if(pixelBitmap!=null){
            srcRect.set(0, 0, pixelBitmap.getWidth(), pixelBitmap.getHeight());
            canvas.drawBitmap(pixelBitmap, srcRect, dstRect, pixelPaint);
        }
    }

    public void setNewMode(boolean newMode) {
        this.newMode = newMode;
    }
    public void setPixelBitmap(Bitmap pixelBitmap) {
        this.pixelBitmap=pixelBitmap;
    }
}
