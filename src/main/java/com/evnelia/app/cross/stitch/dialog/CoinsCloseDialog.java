/*
 * Full-screen, dimmed popup that shows a "+N" coin amount and stays open until its positive button
 * is tapped. CoinsCloseBuilder creates the dialog and its content in its constructor, setCoins
 * fills in the amount, and show displays it. The outer class adds the full-screen flag in onCreate
 * and resets padding and dimming each time show runs.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class CoinsCloseDialog extends Dialog {
    public CoinsCloseDialog(Context context) {
        super(context, R.style.Dialog);
    }

    private void setFullscreen() {
        // Below API 19 the window keeps the flags it already has.
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dialog calls onCreate only once, on the first show or create, so the full-screen flag is
        // added a single time.
        setFullscreen();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Plain assignment replaces every window flag with dim-behind alone. onCreate, which adds
        // FLAG_FULLSCREEN, runs inside super.show only on the first display, so later shows keep
        // just dim-behind.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // 0.7 on the 0 to 1 dim scale darkens the content behind the popup strongly without hiding
        // it.
        layoutParams.dimAmount = 0.7f;
        getWindow().setAttributes(layoutParams);
        super.show();
    }

    public static class CoinsCloseBuilder implements View.OnClickListener {
        private Context context;
        private TextView coinsText;
        private Dialog dialog;

        public CoinsCloseBuilder(Context context) {
            this.context = context;
            initViews();
        }

        private void initViews() {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
            dialog = new CoinsCloseDialog(context);
            View view = layoutInflater.inflate(R.layout.dialog_get_coins_width_close, null);
            coinsText = view.findViewById(R.id.coins);
            view.findViewById(R.id.positive).setOnClickListener(this);
            dialog.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        public CoinsCloseBuilder setCoins(int coins) {
            // For example, 50 shows as "+50". Call it after the constructor, which is where
            // coinsText is found.
            coinsText.setText("+" + coins);
            return this;
        }

        public Dialog show() {
            dialog.show();
            return dialog;
        }

        @Override
        public void onClick(View v) {
            // Only the positive button is wired to this listener. dismiss is skipped if the dialog
            // has already closed.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
