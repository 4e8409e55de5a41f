/*
 * Renders a prize wheel. setItems filters the given items and paints one equal sector per item
 * into an offscreen bitmap, and onDraw draws that bitmap rotated by the current angle. spin picks
 * a winner by weight and returns it at once. It then animates the angle through setDegree with
 * SpinInterpolator so the winning sector stops at the top, and the reward listener fires when the
 * animation ends. setItems must run first: until then spin returns null and nothing is drawn.
 */
package com.evnelia.app.cross.stitch.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.bean.SpinItem;
import com.evnelia.app.cross.stitch.bean.TurnTableItem;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;

import java.util.ArrayList;
import java.util.Random;

public class TurntableView extends View {

    /**
     * Square offscreen image holding the painted wheel; its size also fixes this view's measured
     * size.
     */
    private Bitmap wheelBitmap;
    private ArrayList<SpinItem> items;
    /**
     * Wheel angle in degrees, clockwise; -1 means no items have been painted yet, and onDraw then
     * draws nothing.
     */
    private float rotation;

    public TurntableView(Context context) {
        this(context, null);
    }

    public TurntableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TurntableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBitmap();
    }

    private void initBitmap() {
        // Side is 2.613 times the 100dp dimension, truncated to whole pixels; for example 300 px
        // gives 783.
        int size = (int) (getResources().getDimensionPixelSize(R.dimen.dimen_100dp) * 2.613f);
        wheelBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        rotation = -1;
    }

    public SpinItem spin(int leftBomb) {
        if (items == null || items.size() == 0) {
            return null;
        }

        // Weights are recomputed from leftBomb on every spin before being summed below.
        TurnTableItem.computeWeight(items, leftBomb);
        // Reducing the start angle modulo 360 looks the same on screen, and keeps each spin's
        // travel at roughly thirty turns instead of growing from spin to spin.
        float orgRotation = rotation % 360;
        int size = items.size();
        // The sum must be positive, since Random.nextInt throws on zero.
        int weightTotal = 0;
        for (int i = 0; i < size; i++) {
            weightTotal += items.get(i).getWeight();
        }
        // weighted random pick of the winning sector
        int pos = new Random().nextInt(weightTotal);
        // Walks the cumulative weights: with weights 3, 1, 2 and a draw of 4, 4 is not below 3
        // (leaves 1), 1 is not below 1 (leaves 0), and 0 is below 2, so index 2 wins.
        for (int i = 0; i < size; i++) {
            if (pos < items.get(i).getWeight()) {
                pos = i;
                break;
            } else {
                pos -= items.get(i).getWeight();
            }
        }

        if (pos >= size) {
            return null;
        }

        float sectorAngle = 360f / size;
        // Sector i is painted centred at i*sectorAngle + sectorAngle/2 clockwise from the top, so
        // ending 30 turns minus that offset brings the winner's centre under the top; with 8 items
        // and pos 2 the end angle is 10800 - 90 - 22.5 = 10687.5.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "degree",
                orgRotation,
                360 * 30 - pos * sectorAngle - sectorAngle / 2);
        animator.setInterpolator(new SpinInterpolator());
        // Duration is uniform from 5000 to 9999 ms.
        animator.setDuration(new Random().nextInt(5000) + 5000);
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (rewardListener != null) {
                    rewardListener.onReward();
                }
            }
        });
        animator.start();
        // The winner is known right away, while onReward only marks the moment the wheel stops.
        return items.get(pos);
    }

    /**
     * Rebuilds the list from scratch: UNPICK and PROTECT are kept only when the existsErrorOpt
     * setting is true, BOMB and BUCKET are dropped in oldMode, other units are kept, and filling
     * stops at eight items.
     */
    public void setItems(SpinItem[] dataSet, boolean oldMode) {

        items = new ArrayList<>();
        for (SpinItem item : dataSet) {
            TurnTableItem unit = item.getUnit();
            if (unit == TurnTableItem.UNPICK || unit == TurnTableItem.PROTECT) {
                if (!((Boolean) AppSettings.INSTANCE.getExistsErrorOpt().getValue()).booleanValue()){
                    continue;
                }
            } else if (unit == TurnTableItem.BOMB) {
                if (oldMode) {
                    continue;
                }
            } else if (unit == TurnTableItem.BUCKET) {
                if (oldMode) {
                    continue;
                }
            }
            items.add(item);
            if (items.size() >= 8) {
                break;
            }
        }
        TurnTableItem.computeItemInfo(items, 60);

        final int picY = getResources().getDimensionPixelSize(R.dimen.dimen_14dp);
        final int textY = getResources().getDimensionPixelSize(R.dimen.dimen_80dp);

        Paint textTypePaint = new Paint();
        textTypePaint.setColor(Color.WHITE);
        textTypePaint.setTypeface(Typeface.DEFAULT_BOLD);
        textTypePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.dimen_14sp));
        textTypePaint.setStyle(Paint.Style.FILL);
        textTypePaint.setTextAlign(Paint.Align.CENTER);

        Paint drawablePaint = new Paint();
        drawablePaint.setStrokeJoin(Paint.Join.ROUND);
        drawablePaint.setStrokeCap(Paint.Cap.ROUND);
        drawablePaint.setAntiAlias(true);

        Canvas canvas = new Canvas(wheelBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Clears the previous wheel, since every call paints into the same bitmap.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        int size = items.size();
        // If filtering left no items, this gives infinity, but the loop below never runs and the
        // wheel stays blank.
        float sectorAngle = 360f / size;

        Paint sectorPaint = new Paint();
        sectorPaint.setStyle(Paint.Style.FILL);
        sectorPaint.setAntiAlias(true);
        RectF rectF = new RectF(0, 0, wheelBitmap.getWidth(), wheelBitmap.getHeight());
        for (int i = 0; i < size; i++) {
            SpinItem item = items.get(i);

            canvas.save();
            // Rotates about the centre so the arc, icon and text, all laid out around the top
            // axis, land centred on sector i's middle angle.
            canvas.rotate(i * sectorAngle + sectorAngle / 2, wheelBitmap.getWidth() / 2f, wheelBitmap.getHeight() / 2f);

            sectorPaint.setColor(item.getColor());
            // The arc starts half a sector left of straight up (-90 degrees), so it is symmetric
            // about the top before rotation.
            canvas.drawArc(rectF, -90f - sectorAngle / 2, sectorAngle, true, sectorPaint);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), item.getUnit().getDrawableId());
            if (bitmap != null) {
                // Icon is centred horizontally with its top picY below the wheel's edge; the count
                // label's baseline sits textY below it.
                canvas.drawBitmap(bitmap, (wheelBitmap.getWidth() - bitmap.getWidth()) / 2f, picY, drawablePaint);
            }

            canvas.drawText("+" + item.getCount(), wheelBitmap.getWidth() / 2f, textY, textTypePaint);
            canvas.restore();
        }
        // Replaces the -1 sentinel so onDraw starts drawing.
        rotation = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rotation >= 0) {
            canvas.save();
            canvas.rotate(rotation, wheelBitmap.getWidth() / 2f, wheelBitmap.getHeight() / 2f);
            canvas.drawBitmap(wheelBitmap, 0, 0, null);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's constraints and always takes the bitmap's size.
        setMeasuredDimension(wheelBitmap.getWidth(), wheelBitmap.getHeight());
    }

    /**
     * Setter for the "degree" property that spin's ObjectAnimator drives by name, so renaming it
     * breaks the animation.
     */
    public void setDegree(float rotation) {
        this.rotation = rotation;
        invalidate();
    }

    /**
     * Optional; when null, the end of a spin goes unreported.
     */
    private OnRewardListener rewardListener;

    public void setOnRewardListener(OnRewardListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    public interface OnRewardListener {
        void onReward();
    }

}
