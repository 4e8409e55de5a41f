/*
 * Full-screen, dimmed popup that flashes a "+N" coin amount and closes itself two seconds after
 * show, or sooner on a tap anywhere on its content. CoinsBuilder creates the window and inflates
 * the layout in its constructor, setCoins fills in the text, and show displays the popup and
 * schedules the close. The outer class sets the full-screen flag in onCreate without an API check
 * and resets padding and dimming on each show.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class CoinsDialog extends Dialog {
    public CoinsDialog(Context context) {
        super(context, R.style.Dialog);
    }

    private void setFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setFullscreen();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Assignment drops all other window flags. The full-screen flag comes back only through
        // onCreate, which runs inside super.show on the first display.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.7f;
        getWindow().setAttributes(layoutParams);
        super.show();
    }

    public static class CoinsBuilder implements View.OnClickListener {
        private TextView coinsText;
        private Context context;
        private Dialog dialog;

        public CoinsBuilder(Context context) {
            this.context = context;
            initViews();
        }

        private void initViews() {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
            dialog = new CoinsDialog(context);
            View view = layoutInflater.inflate(R.layout.dialog_get_coins, null);
            coinsText = view.findViewById(R.id.coins);
            // The listener is on the whole inflated view, so a tap anywhere on the content closes
            // the popup.
            view.setOnClickListener(this);
            dialog.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void dismissDialog() {
            dialog.dismiss();
        }

        public CoinsBuilder setCoins(int coins) {
            coinsText.setText("+" + coins);
            return this;
        }

        public Dialog show() {
            dialog.show();
            // The no-argument Handler binds to the calling thread's looper, so show must run on a
            // looper thread, normally the UI thread.
            Handler handler = new Handler();
            // Tapping does not cancel this timer. The later dismiss then reaches a closed dialog,
            // where Dialog does nothing.
            handler.postDelayed(() -> dismissDialog(), 2000L);
            return dialog;
        }

        @Override
        public void onClick(View v) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
