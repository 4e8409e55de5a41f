/*
 * Three-step tutorial overlay: each step sets a title, a message and a looping video taken from
 * raw resources, and the next button moves through the steps. show sets up step zero. onClick,
 * driven by the step field, moves to step one, then to step two, whose text and video depend on
 * the simple-operation setting and whose button shows the OK string; the tap after that dismisses.
 * The view is built on the CustomDialogView base with the given FrameLayout, and this object is
 * the video's completion and error listener.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.ixtafen.util.DebugConfig;

public class TutorialDialog extends CustomDialogView
        implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private Context context;
    private TextView titleText;
    private TextView messageText;
    private VideoView videoView;
    private TextView nextButton;
    /**
     * Read by onClick: 0 after show, 1 after the first next tap, 2 once the last video is set. Any
     * value other than 0 or 1 dismisses on the next tap.
     */
    private int step = 0;

    public TutorialDialog(Context context, FrameLayout frameLayout) {
        super(context, frameLayout);
        this.context = context;
        initLayout();
    }

    private void initLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        View view = layoutInflater.inflate(R.layout.dialog_tutorial, null);
        titleText = view.findViewById(R.id.title);
        messageText = view.findViewById(R.id.msg);
        videoView = view.findViewById(R.id.video_view);
        nextButton = view.findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        setView(view);
    }

    @Override
    public CustomDialogView show() {
        titleText.setText(R.string.tutorial_zoom);
        messageText.setText(R.string.tutorial_zoom_msg);
        String rawPath = "android.resource://" + DebugConfig.INSTANCE.getResourcePackageName() +
                "/" + 2131755025;
        videoView.setVideoURI(Uri.parse(rawPath));
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.start();
        super.show();
        return this;
    }

    /**
     * Restarts whatever URI was set last. Before show no source has been set.
     */
    public void playVideo() {
        videoView.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            int raw;
            switch (step) {
                case 0:
                    titleText.setText(R.string.tip_move);
                    messageText.setText(R.string.tip_move_msg);
                    // stopPlayback releases the current player before the next source is loaded.
                    videoView.stopPlayback();
                    String path = "android.resource://" + DebugConfig.INSTANCE.getResourcePackageName() +
                            "/" + 2131755017;
                    videoView.setVideoURI(Uri.parse(path));
                    videoView.setOnCompletionListener(this);
                    videoView.setOnErrorListener(this);
                    videoView.start();
                    step = 1;
                    return;
                case 1:
                    // Step two chooses its text and video from the simple-operation setting as it
                    // stands at the moment of the tap.
                    if ((Boolean) AppSettings.INSTANCE.getSimpleOptMode().getValue()) {
                        titleText.setText(R.string.tutorial_fill_simple);
                        messageText.setText(R.string.tutorial_fill_simple_msg);
                        raw = R.raw.simply_fill;
                    } else {
                        titleText.setText(R.string.tutorial_fill_consecutively);
                        messageText.setText(R.string.tutorial_fill_consecutively_msg);
                        raw = R.raw.fill;
                    }
                    // The button text changes only here. The tap after this one falls to default
                    // and dismisses.
                    nextButton.setText(R.string.tutorial_ok);
                    videoView.stopPlayback();
                    path = "android.resource://" + DebugConfig.INSTANCE.getResourcePackageName() +
                            "/" + raw;
                    videoView.setVideoURI(Uri.parse(path));
                    videoView.setOnCompletionListener(this);
                    videoView.setOnErrorListener(this);
                    videoView.start();
                    step = 2;
                    return;
                default:
                    dismiss();
                    return;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The first completion restarts playback by hand and turns on looping, so later loops need
        // no callback.
        if (mp != null) {
            mp.start();
            mp.setLooping(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false means the error is not handled here.
        return false;
    }
}
