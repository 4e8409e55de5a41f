/*
 * Full-screen AlertDialog using the app's Dialog style. The fullscreen window flag is set before
 * super.onCreate, so it is already in place when AlertDialog builds its content.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class BaseDialog extends AlertDialog {

    public BaseDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
    }

    private void applyCompat() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyCompat();
        super.onCreate(savedInstanceState);
    }
}
