/*
 * Asks the player to buy a picture group for coins and, once a purchase is accepted, plays a
 * payment animation before closing. Callers set price, cover, name, size and listener, then show
 * it. An accepted purchase runs in two stages: a Lottie animation placed over the coin icon counts
 * the price down and the balance with it, then a ValueAnimator shrinks and regrows the buy button,
 * switches it to a done look, and dismisses one second later.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.util.FormatUtil;

public class PurchaseGroupDialog extends AlertDialog.Builder implements View.OnClickListener {
    private AlertDialog mDialog;
    private TextView nameText, priceText, coinsText, sizeText;
    private ImageView coverView;
    private DialogListener mListener;
    private View coinIcon, buttonView;
    private LottieAnimationView mLottieView;
    /**
     * Shown on the button and counted down to zero by startAnimator.
     */
    private int price;
    /**
     * Makes the done-look switch in scaleButtonAnimator happen once per run.
     */
    boolean changeColor;
    private Context mContext;
    public PurchaseGroupDialog(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_purchase_dialog, null);
        coinsText = root.findViewById(R.id.coins);
        nameText = root.findViewById(R.id.name);
        sizeText = root.findViewById(R.id.size);
        priceText = root.findViewById(R.id.price);
        coverView = root.findViewById(R.id.cover);
        coinIcon = root.findViewById(R.id.coin_icon);
        mLottieView = root.findViewById(R.id.lottie_view);
        // Balance shown at build time; only the payment animation changes it afterwards.
        coinsText.setText(FormatUtil.formatThousands(Item.COIN.count()));
        buttonView = root.findViewById(R.id.positive);
        root.findViewById(R.id.cancel).setOnClickListener(this);
        root.findViewById(R.id.positive).setOnClickListener(this);
        root.findViewById(R.id.add_coins).setOnClickListener(this);
        ((TextView) root.findViewById(R.id.coins)).setText(FormatUtil.formatThousands(Item.COIN.count()));
        setView(root);
    }

    /**
     * Must be set before a purchase animation, which counts down from this value.
     */
    public void setPrice(int price) {
        this.price = price;
        priceText.setText(price + "");
    }

    public void setCover(Bitmap cover) {
        coverView.setImageBitmap(cover);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    public void setSize(int size) {
        sizeText.setText(String.format(getContext().getString(R.string.group_pictures), size));
    }

    public void setListener(DialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener any click just closes the dialog. add_coins reports 7 and closes;
        // cancel only closes.
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.positive:
                    // Detached first so a second tap cannot report the purchase again.
                    v.setOnClickListener(null);
                    // A false return (purchase refused) closes the dialog at once.
                    if (mListener.onDialogButtonClick(11)) {
                        // the dialog is dismissed once the payment animation ends
                        startAnimator();
                        return;
                    }
                    break;
                case R.id.add_coins:
                    mListener.onDialogButtonClick(7);
                    break;
            }
        }
        mDialog.dismiss();
    }

    @Override
    public AlertDialog show() {
        mDialog = super.show();
        return mDialog;
    }

    /**
     * Positions and plays the payment animation; the dialog is dismissed only at the end of
     * scaleButtonAnimator.
     */
    public void startAnimator() {
        buttonView.setOnClickListener(null);
        // Sums left and top offsets over three levels to get the coin icon's centre relative to
        // its grandparent's parent.
        int x = coinIcon.getLeft() + ((View) coinIcon.getParent()).getLeft() +
                ((View) coinIcon.getParent().getParent()).getLeft() + coinIcon.getWidth() / 2;
        int y = coinIcon.getTop() + ((View) coinIcon.getParent()).getTop() +
                ((View) coinIcon.getParent().getParent()).getTop() + coinIcon.getHeight() / 2;
        int lottieWidth = getContext().getResources().getDimensionPixelSize(R.dimen.coin_pay_width);
        int lottieHeight = getContext().getResources().getDimensionPixelSize(R.dimen.coin_pay_height);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLottieView.getLayoutParams();
        // Centres the animation horizontally on the icon and puts its bottom half an icon height
        // below the icon's bottom. Example: centre y 100, icon height 20, animation height 80
        // gives top 40 and bottom 120, while the icon ends at 110.
        params.setMargins(x - lottieWidth / 2, y - lottieHeight + coinIcon.getHeight(), 0, 0);
        // Fixes the price text size so the shrinking number does not resize the button.
        priceText.getLayoutParams().width = priceText.getWidth();
        priceText.getLayoutParams().height = priceText.getHeight();
        // Captured once; the balance display runs from currentCoin + price down to currentCoin.
        int currentCoin = Item.COIN.count();
        mLottieView.requestLayout();
        mLottieView.addAnimatorUpdateListener(valueAnimator -> {
            // Treats the animated value as progress from 0 to 1. Example: price 500, currentCoin
            // 1200, progress 0.4 gives price text 300 and balance 1500; at 1.0 it shows 0 and
            // 1200.
            float fraction = (float) valueAnimator.getAnimatedValue();
            int priceTxt = (int) (price * (1 - fraction));
            priceText.setText(priceTxt + "");
            coinsText.setText(FormatUtil.formatThousands(priceTxt + currentCoin));
        });
        mLottieView.addAnimatorListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hands over to the button animation once the payment animation ends.
                mLottieView.setVisibility(View.INVISIBLE);
                scaleButtonAnimator();
            }
        });
        mLottieView.setVisibility(View.VISIBLE);
        mLottieView.playAnimation();
    }

    /**
     * Animates 0 to 2: below 1 the button shrinks from scale 1 to 0.6, above 1 it grows back to 1.
     * Example: 0.5 and 1.5 both give scale 0.8.
     */
    private void scaleButtonAnimator() {
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0, 2);
        changeColor = false;
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (value < 1) {
                    buttonView.setScaleX(1 - value * 0.4f);
                    buttonView.setScaleY(1 - value * 0.4f);
                } else {
                    // On first reaching 1 the button switches once to the done look: new
                    // background, coin icon gone, price text back to wrap content and set to DONE.
                    if (!changeColor) {
                        changeColor = true;
                        buttonView.setBackgroundResource(R.drawable.primary_color_rect);
                        coinIcon.setVisibility(View.GONE);
                        priceText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        priceText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        priceText.setText("DONE");
                    }
                    buttonView.setScaleX(1 - (2 - value) * 0.4f);
                    buttonView.setScaleY(1 - (2 - value) * 0.4f);
                }
            }
        });
        scaleAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Leaves the done state visible for 1000 ms before closing.
                buttonView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                    }
                }, 1000);
            }
        });
        scaleAnimator.start();
    }
}
