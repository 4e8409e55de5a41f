/*
 * Shows a dialog with rate, feedback and cancel buttons, reports the chosen button to a listener
 * as a code, and closes on any button.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;

public class RateDialog extends AlertDialog.Builder implements View.OnClickListener {
    private AlertDialog mDialog;
    private DialogListener mListener;
    private Context mContext;
    public RateDialog(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_rate, null);
        root.findViewById(R.id.cancel).setOnClickListener(this);
        root.findViewById(R.id.rate).setOnClickListener(this);
        root.findViewById(R.id.feedback).setOnClickListener(this);
        setView(root);
    }

    @Override
    public void onClick(View v) {
        // Rate reports 17 and feedback 29; cancel reports nothing. Every click closes the dialog,
        // so it must have been opened through show() to set mDialog.
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.rate:
                    mListener.onDialogButtonClick(17);
                    break;
                case R.id.feedback:
                    mListener.onDialogButtonClick(29);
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
