/*
 * AlertDialog builder for the daily-interruption prompt. Its message names the next day count from
 * SignConfig, shown in a highlight colour, along with a price of 100, and the dialog offers ad,
 * pay, cancel and add-coins buttons. When no re-check-in reward video is ready, the ad button
 * starts disabled and the builder listens to AdManager's load notifier until a video loads or the
 * dialog is dismissed, then enables the button on the main thread. Every click is reported to the
 * listener as a fixed code and closes the dialog.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.config.SignConfig;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.kotlin.RewardVideo;
import com.evnelia.app.cross.stitch.util.FormatUtil;
import com.ixtafen.abstractadlib.AdEventCallback;
import com.ixtafen.abstractadlib.AdManager;
import com.ixtafen.util.BitmapEffects;

import kotlin.Unit;

public class DailyInterruptionDialog extends AlertDialog.Builder implements View.OnClickListener, AdEventCallback {
    private AlertDialog mDialog;
    private DialogListener mListener;
    private View adView;

    public DailyInterruptionDialog(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_daily_interruption, null);
        view.findViewById(R.id.add_coins).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.coins)).setText(FormatUtil.formatThousands(Item.COIN.count()));

        // The count shown is one more than the stored sign count. A stored 0 gives 1 and the
        // singular daily_day_count string; a stored 3 gives 4 and daily_days_count.
        int dayCount = ((Integer) SignConfig.INSTANCE.getSignTimes().getValue()).intValue() + 1;
        String countStr = view.getResources().getString(dayCount <= 1 ? R.string.daily_day_count : R.string.daily_days_count, dayCount);
        String msgStr = view.getResources().getString(R.string.daily_interruption_msg, 100, countStr);
        // Finds the inserted count text inside the full message. The colour span then covers
        // countStr.length() characters starting at its first occurrence.
        int startIndex = msgStr.indexOf(countStr);
        SpannableString spannableString = new SpannableString(msgStr);
        spannableString.setSpan(new ForegroundColorSpan(0xfffd8701), startIndex, startIndex + countStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        adView = view.findViewById(R.id.ad);
        ((TextView) view.findViewById(R.id.msg)).setText(spannableString);
        adView.setOnClickListener(this);
        view.findViewById(R.id.positive).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.price)).setText("100");

        // Availability is checked once at inflation. When no video is ready, the load-notifier
        // registration below is the only path that later enables the button.
        if (RewardVideo.RECHECK_IN.hasVideo()) {
            view.findViewById(R.id.ad).setEnabled(true);
        } else {
            view.findViewById(R.id.ad).setEnabled(false);
            AdManager.INSTANCE.getLoadNotifier().addListener(this);
            // The builder applies this dismiss listener to the dialog it creates, so the
            // registration is dropped however the dialog closes.
            setOnDismissListener(dialog -> AdManager.INSTANCE.getLoadNotifier().removeListener(this));
        }

        setView(view);
    }

    @Override
    public void onAdLoadSuccess(boolean isVideo, boolean isInterstitial, String id) {
        // Only video loads are acted on. After any video load the listener is removed, even if
        // this placement still has no video, so later loads are ignored.
        if (isVideo) {
            if (RewardVideo.RECHECK_IN.hasVideo()) {
                // Enabling goes through runOnMain, with a callback object that is given this
                // builder, so the view is only touched on the main thread.
                BitmapEffects.INSTANCE.runOnMain(new DailyInterruptionCallback(this));
            }
            AdManager.INSTANCE.getLoadNotifier().removeListener(this);
        }
    }

    @Override
    public void onAdLoadFail(boolean isVideo, boolean isInterstitial, String id) {

    }

    @Override
    public void onClick(View view) {
        // Each button sends a fixed code: ad 37, pay 38, add coins 7 and cancel 39. An unknown id
        // sends nothing.
        if (mListener != null) {
            switch (view.getId()) {
                case R.id.ad: {
                    mListener.onDialogButtonClick(37);
                    break;
                }
                case R.id.positive: {
                    mListener.onDialogButtonClick(38);
                    break;
                }
                case R.id.add_coins: {
                    mListener.onDialogButtonClick(7);
                    break;
                }
                case R.id.cancel:
                    mListener.onDialogButtonClick(39);
                    break;
            }
        }
        // mDialog comes from show(), so the dialog must have been shown through this builder. It
        // closes after any click, with or without a listener.
        mDialog.dismiss();
    }

    @Override
    public void onAdShow(boolean isVideo, boolean isInterstitial, String id) {

    }

    @Override
    public AlertDialog show() {
        mDialog = super.show();
        return mDialog;
    }

    public void setListener(DialogListener listener) {
        mListener = listener;
    }

    /**
     * Enables the ad button once a video is available. It is declared with Kotlin's Unit return
     * type and returns null.
     */
    public Unit enableAdView() {
        adView.setEnabled(true);
        return null;
    }
}
