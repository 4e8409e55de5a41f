/*
 * Shows how many of each item the player holds, filling icon-and-count slots from Item counts.
 * Import, bomb and bucket always appear; shield and revise are added only when the AppSettings
 * existsErrorOpt flag is true, so the list holds three or five entries.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.Item;

import java.util.ArrayList;
import java.util.List;

public class DisplayItemsDialog extends AlertDialog.Builder implements View.OnClickListener {
    private AlertDialog mDialog;

    public DisplayItemsDialog(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_show_items, null);
        // Maps list position to slot view; entries fill slots in this order.
        int[] ids = new int[]{R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4, R.id.item_5};
        // Each entry is {drawable resource, current count}.
        List<int[]> items = new ArrayList<>();
        items.add(new int[]{R.drawable.luckyspin_ic_item_import, Item.IMPORT.count()});
        if (AppSettings.INSTANCE.getExistsErrorOpt().getValue()) {
            items.add(new int[]{R.drawable.luckyspin_ic_item_protect, Item.SHIELD.count()});
            items.add(new int[]{R.drawable.luckyspin_ic_item_unpick, Item.REVISE.count()});
        }
        items.add(new int[]{R.drawable.luckyspin_ic_item_bomb, Item.BOMB.count()});
        items.add(new int[]{R.drawable.luckyspin_ic_item_bucket, Item.BUCKET.count()});
        // More than three entries need the second row, R.id.linear.
        if (items.size() > 3) {
            root.findViewById(R.id.linear).setVisibility(View.VISIBLE);
        }
        // With four entries they would go to item_1, item_2, item_4 and item_5, leaving item_3
        // hidden.
        if (items.size() == 4) {
            ids = new int[]{R.id.item_1, R.id.item_2, R.id.item_4, R.id.item_5, R.id.item_3};
        }
        // Each slot must hold the icon as child 0 and the count text as child 1; slots not reached
        // stay as laid out.
        for (int i = 0; i < items.size(); i++) {
            LinearLayout linear = (LinearLayout) root.findViewById(ids[i]);
            linear.setVisibility(View.VISIBLE);
            int[] item = items.get(i);
            ((ImageView) linear.getChildAt(0)).setImageResource(item[0]);
            ((TextView) linear.getChildAt(1)).setText("x" + item[1]);
        }
        root.findViewById(R.id.cancel).setOnClickListener(this);
        setView(root);
    }

    @Override
    public void onClick(View v) {
        // The only registered click is cancel; mDialog must have been set by show().
        mDialog.dismiss();
    }

    @Override
    public AlertDialog show() {
        mDialog = super.show();
        return mDialog;
    }
}
