/*
 * Shows a placeholder banner image in the space a banner ad takes, as wide as the layout allows
 * and as tall as BannerAd reports. show and hide switch visibility and tell an optional listener,
 * passing true on show and false on hide, so the host can adjust its layout. show also decodes the
 * placeholder bitmap the first time it is called. onMeasure fixes the size, and onDraw then fills
 * it by cropping the bitmap to the view's aspect ratio.
 */
package com.evnelia.app.cross.stitch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.ixtafen.abstractadlib.BannerAd;

public class AdvBgView extends View {

    public AdvBgView(Context context) {
        this(context, null);
    }

    public AdvBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Bitmap banner;
    private int viewWidth;
    private int viewHeight;

    public void hide() {
        setVisibility(GONE);
        if (listener != null) {
            listener.onAdHeightChange(false);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        if (listener != null) {
            listener.onAdHeightChange(true);
        }
        if (banner == null) {
            banner = BitmapFactory.decodeResource(getResources(), R.drawable.ic_op_banner_noad);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewHeight == 0) {
            return;
        }
        if (banner != null) {
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            Rect src = new Rect();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Compares aspect ratios by cross-multiplying. When the view is relatively wider, the
            // full bitmap width is kept and only its bottom h rows are used; otherwise a centred
            // slice of width w is taken. Example: a 1000x500 bitmap in a 1080x100 view gives h =
            // 1000*100/1080 = 92, so rows 408 to 500 are drawn.
            if (viewWidth * banner.getHeight() > banner.getWidth() * viewHeight) {
                int h = banner.getWidth() * viewHeight / viewWidth;
                src.set(0, banner.getHeight() - h, banner.getWidth(), banner.getHeight());
            } else {
                int w = banner.getHeight() * viewWidth / viewHeight;
                int x = (banner.getWidth() - w) / 2;
                src.set(x, 0, banner.getWidth() - x, banner.getHeight());
            }
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawBitmap(banner, src, dst, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored and the height comes from BannerAd; when that is 0, onDraw
        // draws nothing.
        viewHeight = BannerAd.Companion.getBannerHeight();
        setMeasuredDimension(viewWidth, viewHeight);
    }

    private AdHeightListener listener;

    public void setListener(AdHeightListener listener) {
        this.listener = listener;
    }

    public interface AdHeightListener {
        void onAdHeightChange(boolean exit);
    }
}
