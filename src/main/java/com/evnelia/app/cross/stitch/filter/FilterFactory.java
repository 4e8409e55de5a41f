/*
 * Maps a FilterEnum type code to a newly constructed filter object.
 */
package com.evnelia.app.cross.stitch.filter;

import android.content.Context;

public class FilterFactory {
    public static jp.co.cyberagent.android.gpuimage.c.a_2 createFilter(Context context, int type) {
        switch (type) {
            case 4:
                return new AmaroFilter(context);
            case 5:
                return new BrannanFilter(context);
            case 8:
                return new HudsonFilter(context);
            case 9:
                return new InkwellFilter(context);
            case 10:
                return new LomofiFilter(context);
        }
        // Any code without a case ends up here, including 1 and 2, so callers must handle a null
        // result.
        return null;
    }
}
