/*
 * Lets the app bar be dragged only while the header is not expanded. Every setDragCallback call,
 * including the null one from each constructor, ignores its argument and installs this callback
 * instead. The cast requires the bar to be an AlbumHeaderViewLayout, otherwise canDrag throws
 * ClassCastException.
 */
package com.evnelia.app.cross.stitch.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evnelia.app.cross.stitch.view.AlbumHeaderViewLayout;
import com.google.android.material.appbar.AppBarLayout;

public class AppBarBehavior extends AppBarLayout.Behavior {
    @SuppressWarnings("unused")
    private static final String TAG = "AppBarBehavior";

    public AppBarBehavior() {
        setDragCallback(null);
    }

    public AppBarBehavior(Context context, AttributeSet attr) {
        super(context, attr);
        setDragCallback(null);
    }

    @Override
    public void setDragCallback(@Nullable BaseDragCallback callback) {
        super.setDragCallback(new DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return !((AlbumHeaderViewLayout) appBarLayout).isExpand();
            }
        });
    }
}
