/*
 * Builds a three-button choice popup inside a CoinsDialog window and passes the tapped choice on
 * to a DialogListener. The constructor inflates the layout and wires all three buttons to onClick.
 * Call setTitleBySaveMode and setListener before show. Every click closes the dialog, whether or
 * not a listener is set.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;

public class ChooseDialog implements View.OnClickListener {
    private Context context;
    private TextView titleView;
    private Dialog dialog;
    private DialogListener listener;

    public ChooseDialog(@NonNull Context context) {
        this.context = context;
        createDialog();
    }

    private void createDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // The window is a CoinsDialog, so it gets that class's full-screen flag and 0.7 dimming
        // when shown.
        dialog = new CoinsDialog(context);
        View view = layoutInflater.inflate(R.layout.dialog_choose, null);
        titleView = view.findViewById(R.id.title);
        view.findViewById(R.id.button_1).setOnClickListener(this);
        view.findViewById(R.id.button_2).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        dialog.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setListener(DialogListener dialogListener) {
        listener = dialogListener;
    }

    /**
     * Must follow the constructor, which is where titleView is found: true shows the save title,
     * false the share title.
     */
    public void setTitleBySaveMode(boolean saveMode) {
        titleView.setText(saveMode ? R.string.choose_save_title : R.string.choose_share_title);
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // button_1 reports 24 and button_2 reports 25. The cancel button matches no case, so
            // it only closes the dialog without telling the listener.
            switch (v.getId()) {
                case R.id.button_1:
                    listener.onDialogButtonClick(24);
                    break;
                case R.id.button_2:
                    listener.onDialogButtonClick(25);
                    break;
            }
        }
        dialog.dismiss();
    }
}
