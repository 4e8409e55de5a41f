/*
 * Static Android helpers that share no state: they measure the status bar, read the app's
 * debuggable flag, and draw a bundled background and a saved screenshot onto a new bitmap as wide
 * as the display.
 */
package com.evnelia.app.cross.stitch.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

import com.creative.cross.stitch.relaxing.game.cn.R;

import java.lang.reflect.Field;

public class DisplayUtils {
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // From API 30 the height comes from the public android dimen named status_bar_height; if
        // that resource is absent the result stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
            return result;
        }
        // Older platforms: read the internal dimension id via reflection
        try {
            Class c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds a resource id that getDimensionPixelSize turns into pixels; any
            // exception along the way is printed and 0 is returned.
            int x = Integer.parseInt(field.get(obj).toString());
            result = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }
    public static boolean isDebuggable(Context context) {
        try{
            // Any exception while reading the application info yields false.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
                return true;
            }

        }catch (Exception ignored){}
        return false;
    }



    /**     * 合成背景和截屏
     *     *
     *     * @param mapshot 截屏的整张快照的位置
     * @return 合成图片
     */
    public static Bitmap composeScreenBitmap(Activity activity,String mapshot) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        //背景图片
        Bitmap background = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.bg);
        Paint paint = new Paint();

        paint.setAntiAlias(true);  //抗锯齿
        paint.setStrokeCap(Paint.Cap.ROUND); //圆点
        paint.setStrokeJoin(Paint.Join.ROUND); //节点处圆滑


        //第一张图片要绘制的范围
        Rect r1 = new Rect(0, 0, background.getWidth(), background.getHeight());
        // The background keeps its aspect ratio at display width, so a 720 by 1280 image on a
        // 1080-wide display becomes 1080 by 1920, clipped if taller than the result.
        Rect r2 = new Rect(0, 0, size.x,
                size.x * background.getHeight() / background.getWidth());

        //截屏图片
        Bitmap screenBitmap = BitmapFactory.decodeFile(mapshot);

        // Example: a 1080-wide display and a 540 by 960 screenshot give a 1080 by 1920 result.
        int destWidth = size.x;
        //按照x缩放保持截屏宽高比
        int destHeight = destWidth * screenBitmap.getHeight() / screenBitmap.getWidth();

        //创建截屏及背景图合成的图片
        Bitmap result = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);


        // 画背景
        canvas.drawBitmap(background, r1, r2, paint);

        r1.set(0, 0, screenBitmap.getWidth(), screenBitmap.getHeight());
        r2.set(0, 0, result.getWidth(), result.getHeight());

        // 画截屏
        canvas.drawBitmap(screenBitmap, r1, r2, paint);
        return result;
    }
}
