/*
 * Progress popup for rendering a pattern video. VideoGenerateController owns a full-screen, dimmed
 * dialog and, as a PatternRenderer.RenderListener, moves its progress bar as render callbacks
 * arrive. When the render finishes it shows the done text, waits half a second, closes and reports
 * code 26. An error closes it at once and reports 28, and the cancel button reports 27 and closes
 * it. All three reports are skipped when no listener has been set.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.navigation.PatternRenderer;

public class VideoGenerateDialog extends Dialog {
    public VideoGenerateDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
    }

    private void setFullscreen() {
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }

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
        // Assignment leaves dim-behind as the only flag. The full-screen flag is added back only
        // when onCreate runs during the first super.show.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.7f;
        getWindow().setAttributes(layoutParams);
        super.show();
    }

    public static class VideoGenerateController implements View.OnClickListener, PatternRenderer.RenderListener {
        private Context context;
        private TextView titleView;
        private Dialog dialog;
        private DialogListener listener;
        private ProgressBar progressBar;

        public VideoGenerateController(@NonNull Context context) {
            this.context = context;
            initViews();
        }

        private void initViews() {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
            dialog = new VideoGenerateDialog(context);
            View view = layoutInflater.inflate(R.layout.dialog_generate_video, null);
            titleView = view.findViewById(R.id.title);
            progressBar = view.findViewById(R.id.progress_bar);
            view.findViewById(R.id.cancel).setOnClickListener(this);
            dialog.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Touches outside do nothing. Only cancel, finish or error close the popup, plus the
            // back key unless setCancelable(false) is called.
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        public void onFinished() {
            titleView.setText(R.string.video_done);
            // Both setText and the no-argument Handler require onFinished to arrive on a looper
            // thread, normally the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    if (listener != null) {
                        // The close and the 26 report wait 500 ms, so the done text is visible
                        // first.
                        listener.onDialogButtonClick(26);
                    }
                }
            }, 500L);
        }

        @Override
        public void onStart() {
            // Resets the bar to 0 so each render starts from an empty bar.
            progressBar.setProgress(0);
        }

        @Override
        public void onProgress(int progress) {
            // The value goes straight to the bar and is measured against the bar's max, which is
            // 100 unless the layout sets another.
            progressBar.setProgress(progress);
        }

        @Override
        public void onError() {
            // Unlike a finish, an error closes the popup without any delay.
            dialog.dismiss();
            if (listener != null) {
                listener.onDialogButtonClick(28);
            }
        }

        public void setListener(DialogListener dialogListener) {
            listener = dialogListener;
        }

        public void setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
        }

        public void setTitleBySaveMode(boolean saveMode) {
            titleView.setText(saveMode ? R.string.video_saving : R.string.video_generating);
        }

        public Dialog show() {
            dialog.show();
            return dialog;
        }

        @Override
        public void onClick(View view) {
            // Only the cancel view is wired to this listener, so every click here is a cancel.
            if (listener != null) {
                listener.onDialogButtonClick(27);
            }
            dialog.dismiss();
        }
    }
}
