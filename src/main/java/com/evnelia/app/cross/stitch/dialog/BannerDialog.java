/*
 * Builds a promotional AlertDialog whose banner image, message and positive-button label are
 * picked by one of four type constants. The constructor inflates the layout and wires both
 * buttons. setDialogType then fills the views for the chosen type, and show keeps the created
 * dialog so a click can close it. A positive click is reported to the listener as a numeric code
 * that depends on the type, while cancel only closes the dialog.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;

public class BannerDialog extends AlertDialog.Builder implements View.OnClickListener {
    /**
     * Type constants accepted by setDialogType. A value matching none of them leaves the layout's
     * default image and texts, and the positive button then reports nothing.
     */
    public static final int SHARE = 710;
    public static final int FEEDBACK = 488;
    public static final int RATE = 487;
    public static final int NOTIFICATION = 161;
    private Context mContext;
    private AlertDialog mDialog;
    private TextView bannerText;
    private TextView msgText;
    private TextView posiText;
    private ImageView bannerView;
    private DialogListener mListener;
    private int type;

    public BannerDialog(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_banner, null);
        bannerView = view.findViewById(R.id.banner);
        bannerText = view.findViewById(R.id.banner_text);
        msgText = view.findViewById(R.id.msg);
        posiText = view.findViewById(R.id.positive);
        // The cancel view needs no field because onClick treats every id other than positive the
        // same way: it only dismisses.
        view.findViewById(R.id.cancel).setOnClickListener(this);
        posiText.setOnClickListener(this);
        setView(view);
    }

    @Override
    public void onClick(View v) {
        // Each type maps to its own code, e.g. SHARE sends 1 and RATE sends 17. With no listener
        // or an unknown type, the click still closes the dialog.
        if (v.getId() == R.id.positive) {
            if (mListener != null) {
                if (type == SHARE) {
                    mListener.onDialogButtonClick(1);
                } else if (type == FEEDBACK) {
                    mListener.onDialogButtonClick(30);
                } else if (type == NOTIFICATION) {
                    mListener.onDialogButtonClick(23);
                } else if (type == RATE) {
                    mListener.onDialogButtonClick(17);
                }
            }
        }
        // mDialog is only assigned in show(), so this handler relies on the dialog having been
        // shown through this builder.
        mDialog.dismiss();
    }

    public void setDialogType(int type) {
        this.type = type;

        if (type == SHARE) {
            bannerView.setImageResource(R.drawable.popup_banner_share);
            msgText.setText(R.string.banner_share_msg);
            posiText.setText(R.string.banner_continue);
        } else if (type == RATE) {
            bannerView.setImageResource(R.drawable.popup_banner_rate);
            msgText.setText(R.string.banner_rate_msg);
            posiText.setText(R.string.banner_5_stars);
        } else if (type == NOTIFICATION) {
            bannerView.setImageResource(R.drawable.popup_banner_notification);
            msgText.setText(getContext().getString(R.string.banner_notification));
            posiText.setText(R.string.banner_turn_on);
        } else if (type == FEEDBACK) {
            bannerView.setImageResource(R.drawable.popup_banner_feedback);
            msgText.setText(R.string.feedback_msg);
            posiText.setText(R.string.menu_feedback);
        }
    }

    @Override
    public AlertDialog show() {
        // Keeps the dialog returned by the builder so that onClick can dismiss it later.
        mDialog = super.show();
        return mDialog;
    }

    public void setListener(DialogListener listener) {
        mListener = listener;
    }
}
