/*
 * In-window purchase dialog for game tools, with one layout reused for protect, unpick, remove-ad,
 * bomb and bucket variants chosen by dialogType. Callers pick the variant through setDialogType,
 * setProtectChar or setUnpickNum, optionally call setTip and setListener, and then call show. show
 * fills the title, message, price and free-use text, adds either a looping bundled video or a
 * static banner, and attaches the view through CustomDialogView. Each click becomes a numeric
 * listener code based on the button id and dialogType, and every click closes the dialog.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.kotlin.RewardVideo;
import com.evnelia.app.cross.stitch.util.FormatUtil;
import com.ixtafen.util.DebugConfig;

public class CrossStitchDialog extends CustomDialogView implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Text inserted into the protect title format; only read when dialogType is 1.
     */
    private String protectChar;
    private Context context;
    private ImageView bannerImage;
    private View warningView;
    private View positiveButton;
    private TextView titleText;
    private TextView msgText;
    private TextView adText;
    private TextView coinsText;
    private TextView freeText;
    private TextView priceText;
    private VideoView videoView;
    /**
     * When set, the protect variant offers exactly one free use and hides the buy button, whatever
     * the stored shield count is.
     */
    private boolean tip = false;
    /**
     * In show, 1 uses the protect resources, 2 unpick, 3 remove-ad, 4 bomb and 5 bucket. Any other
     * value skips every branch and shows the layout as inflated, with the protect video.
     */
    private int dialogType;
    private DialogListener listener;
    private int unpickNum;
    /**
     * Label of the branch last taken by show; it starts as the protect label.
     */
    private String dialogName = "ProtectDialog";


    public CrossStitchDialog(Context context, FrameLayout parentView) {
        super(context, parentView);
        this.context = context;
        initLayout();
    }


    private void initLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_cross_stitch, null);
        coinsText = view.findViewById(R.id.coins);
        titleText = view.findViewById(R.id.title);
        msgText = view.findViewById(R.id.msg);
        priceText = view.findViewById(R.id.price);
        videoView = view.findViewById(R.id.video_view);
        bannerImage = view.findViewById(R.id.img);
        warningView = view.findViewById(R.id.warning);
        adText = view.findViewById(R.id.ad);
        freeText = view.findViewById(R.id.free);

        // The coin balance is read once at inflation, so it does not change while this dialog
        // stays open.
        coinsText.setText(FormatUtil.formatThousands(Item.COIN.count()));

        positiveButton = view.findViewById(R.id.positive);
        // All five clickable views share onClick, which dismisses after handling any of them.
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ad).setOnClickListener(this);
        view.findViewById(R.id.free).setOnClickListener(this);
        view.findViewById(R.id.positive).setOnClickListener(this);
        view.findViewById(R.id.add_coins).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.coins)).setText(FormatUtil.formatThousands(Item.COIN.count()));

        setView(view);
    }

    @Override
    public CustomDialogView show() {
        // The protect clip is the default. The unpick and remove-ad branches replace it, and bomb
        // and bucket return before any video is set up.
        int resId = R.raw.protect;
        if (dialogType == 1) {
            warningView.setVisibility(View.GONE);
            // The watch-ad button stays visible but is disabled when no shield reward video is
            // available.
            adText.setEnabled(RewardVideo.SHIELD.hasVideo());


            // A free use takes priority over buying. With tip set the free text shows 1, otherwise
            // the stored count, e.g. 3 shields shows 3, and the buy button is hidden. With
            // neither, the free text is hidden and the price is 50.
            if (tip || Item.SHIELD.count() > 0) {
                positiveButton.setVisibility(View.GONE);
                if (tip) {
                    freeText.setText(getResources().getString(R.string.free_protect, 1));
                } else {
                    freeText.setText(getResources().getString(R.string.free_protect, Item.SHIELD.count()));
                }
            } else {
                freeText.setVisibility(View.GONE);
                priceText.setText("50");
            }

            titleText.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.popup_ic_protect), null, null, null);
            msgText.setText(String.format(getResources().getString(R.string.protect_msg), 50));
            titleText.setText(String.format(getResources().getString(R.string.protect_title), protectChar));
            dialogName = "ProtectDialog";
        } else if (dialogType == 2) {
            warningView.setVisibility(View.GONE);
            adText.setVisibility(View.GONE);
            // Unpick has no ad option. The price, message and title all use unpickNum, and the
            // price goes through formatThousands.
            if (Item.REVISE.count() > 0) {
                freeText.setText(getResources().getString(R.string.free_unpick, Item.REVISE.count()));
            } else {
                freeText.setVisibility(View.GONE);
            }
            titleText.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.popup_ic_unpick), null, null, null);
            priceText.setText(FormatUtil.formatThousands(unpickNum));
            msgText.setText(String.format(getResources().getString(R.string.unpick_msg), unpickNum));
            titleText.setText(String.format(getResources().getString(R.string.unpick_title), unpickNum));
            resId = R.raw.unpick_1;
            dialogName = "UnpickDialog";
        } else if (dialogType == 4 || dialogType == 5) {
            boolean isBucket = dialogType == 5;
            dialogName = isBucket ? "BucketDialog" : "BombDialog";
            warningView.setVisibility(View.GONE);

            RewardVideo rewardVideo = isBucket ? RewardVideo.BUCKET : RewardVideo.BOMB;
            adText.setEnabled(rewardVideo.hasVideo());

            // The stored count of the chosen item drives the same free-or-buy choice as for
            // protect, at a fixed price of 50.
            int bombAndBucket = (isBucket ? Item.BUCKET : Item.BOMB).count();

            if (bombAndBucket > 0) {
                positiveButton.setVisibility(View.GONE);
                freeText.setText(getResources().getString(isBucket ? R.string.free_bucket : R.string.free_bomb, bombAndBucket));
            } else {
                freeText.setVisibility(View.GONE);
                priceText.setText(50 + "");
            }

            titleText.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(isBucket ? R.drawable.popup_ic_bucket : R.drawable.popup_ic_bomb), null, null, null);
            msgText.setText(String.format(getResources().getString(isBucket ? R.string.bucket_msg : R.string.bomb_msg), 50));
            titleText.setText(isBucket ? R.string.bucket_title : R.string.bomb_title);

            // These two types show a static banner instead of a video, so they call super.show and
            // return here, skipping the video setup below.
            videoView.setVisibility(View.GONE);
            bannerImage.setVisibility(View.VISIBLE);
            bannerImage.setImageResource(isBucket ? R.drawable.img_bucket_banner : R.drawable.img_bomb_banner);
            super.show();
            return this;
        } else if (dialogType == 3) {
            // Remove-ad can only be bought: the price is 500, and the ad and free options are
            // hidden.
            priceText.setText("500");
            adText.setVisibility(View.GONE);
            freeText.setVisibility(View.GONE);
            titleText.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.popup_ic_removead), null, null, null);
            msgText.setText(R.string.remove_ad_msg);
            titleText.setText(R.string.remove_ad_title);
            resId = R.raw.noad;
            dialogName = "RemoveAdDialog";
        }

        DebugConfig debugConfig = DebugConfig.INSTANCE;
        // Builds an android.resource URI from the package name and the raw resource id chosen
        // above, so VideoView can play the clip bundled with the app.
        String uri = "android.resource://" + DebugConfig.getPackageName() + "/" + resId;
        videoView.setVideoURI(Uri.parse(uri));
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        // Playback starts before the overlay is attached. onCompletion then keeps the clip
        // repeating.
        videoView.start();
        super.show();



        return this;
    }

    /**
     * Calls start on the video view again, so playback restarts if it had stopped.
     */
    public void replay() {
        videoView.start();
    }

    @Override
    public void onClick(View view) {
        // Codes depend on both the button and the type, e.g. the free button sends 6 for protect
        // and 41 for bomb. Combinations that are not listed, such as the ad button in unpick or
        // remove-ad, send nothing.
        if (listener != null) {
            switch (view.getId()) {
                case R.id.ad: {
                    switch (dialogType) {
                        case 1:
                            listener.onDialogButtonClick(4);
                            break;
                        case 5:
                            listener.onDialogButtonClick(45);
                            break;
                        case 4:
                            listener.onDialogButtonClick(42);
                            break;
                    }
                    break;
                }
                case R.id.positive: {
                    switch (dialogType) {
                        case 1:
                            listener.onDialogButtonClick(5);
                            break;
                        case 2:
                            listener.onDialogButtonClick(8);
                            break;
                        case 4:
                            listener.onDialogButtonClick(40);
                            break;
                        case 5:
                            listener.onDialogButtonClick(43);
                            break;
                        case 3:
                            listener.onDialogButtonClick(10);
                            break;
                    }
                    break;
                }
                case R.id.free: {
                    switch (dialogType) {
                        case 1:
                            listener.onDialogButtonClick(6);
                            break;
                        case 2:
                            listener.onDialogButtonClick(9);
                            break;
                        case 5:
                            listener.onDialogButtonClick(44);
                            break;
                        case 4:
                            listener.onDialogButtonClick(41);
                            break;
                    }
                    break;
                }
                case R.id.add_coins: {
                    // Add-coins sends 7 whatever the type.
                    listener.onDialogButtonClick(7);
                    break;
                }
            }
        }
        // Reached for every click, including cancel or a missing listener, so the overlay fades
        // out after any button.
        dismiss();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // After the first full play, playback restarts and looping is switched on, so the clip
        // repeats from then on.
        if (null != mediaPlayer) {
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false leaves the error to VideoView's default handling rather than marking it
        // as handled.
        return false;
    }

    public void setDialogType(int type) {
        dialogType = type;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Also selects type 1 as a side effect; a later setDialogType call overrides it.
     */
    public void setProtectChar(String protectChar) {
        this.protectChar = protectChar;
        dialogType = 1;
    }

    public void setTip(boolean tip) {
        this.tip = tip;
    }

    /**
     * Also selects type 2, in the same way as setProtectChar.
     */
    public void setUnpickNum(int unpickNum) {
        this.unpickNum = unpickNum;
        dialogType = 2;
    }

}
