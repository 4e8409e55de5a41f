/*
 * Offers to import a picture, either free by using a held import item or for a coin price that
 * depends on picture size. The caller builds the dialog, calls isSuperSize to fill the texts and
 * options, sets a listener and shows it. Button clicks are reported to the listener as codes, and
 * every click closes the dialog.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.kotlin.Item;

public class ImportDialog extends AlertDialog.Builder implements View.OnClickListener {
    private AlertDialog mDialog;
    private TextView titleText, msgText, priceText, freeText;
    private ImageView bannerView;
    private DialogListener mListener;
    private View posiView;
    public ImportDialog(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_import, null);
        msgText = root.findViewById(R.id.msg);
        titleText = root.findViewById(R.id.title);
        bannerView = root.findViewById(R.id.banner);
        priceText = root.findViewById(R.id.price_text);
        freeText = root.findViewById(R.id.free);
        posiView = root.findViewById(R.id.positive);
        root.findViewById(R.id.cancel).setOnClickListener(this);
        posiView.setOnClickListener(this);
        freeText.setOnClickListener(this);
        setView(root);
    }

    /**
     * With import items held, the priced button is hidden and the free option shows the held
     * count; otherwise the free option is hidden and the price reads 800 for super size or 500
     * otherwise. Banner, title and message follow superSize, the message formatted with that same
     * price. Until this runs, both options stay as laid out.
     */
    public void isSuperSize(boolean superSize) {
        if (Item.IMPORT.count() > 0) {
            posiView.setVisibility(View.GONE);
            freeText.setText(getContext().getString(R.string.free_import) + Item.IMPORT.count());
        } else {
            freeText.setVisibility(View.GONE);
            if (superSize) {
                priceText.setText("800");
            } else {
                priceText.setText("500");
            }
        }
        if (superSize) {
            bannerView.setImageResource(R.drawable.popup_banner_import1);
            titleText.setText(R.string.import_super_title);
            msgText.setText(String.format(getContext().getString(R.string.import_super_msg), 800));
        } else {
            bannerView.setImageResource(R.drawable.popup_banner_import2);
            titleText.setText(R.string.import_title);
            msgText.setText(String.format(getContext().getString(R.string.import_msg), 500));
        }
    }

    @Override
    public void onClick(View v) {
        // Free reports 3 and positive reports 2; cancel reports nothing, and the dialog closes on
        // any click even without a listener.
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.free:
                    mListener.onDialogButtonClick(3);
                    break;
                case R.id.positive:
                    mListener.onDialogButtonClick(2);
                    break;
            }
        }
        mDialog.dismiss();
    }

    public void setListener(DialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public AlertDialog show() {
        // Stored so onClick can dismiss the dialog.
        mDialog = super.show();
        return mDialog;
    }
}
