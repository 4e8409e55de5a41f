/*
 * Shows a coins dialog when the "show_get_coins_dialog_action" broadcast arrives while the held
 * activity is visible. It then refreshes the left menu's coin count if that activity is the main
 * activity.
 */
package com.evnelia.app.cross.stitch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnelia.app.cross.stitch.activity.BaseActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.dialog.CoinsDialog;
import com.evnelia.app.cross.stitch.kotlin.GainLocation;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;

public class CommonBroadcastReceiver extends BroadcastReceiver {

    private BaseActivity activity;

    public CommonBroadcastReceiver(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts that arrive while the activity is not visible are dropped, and nothing is
        // shown for them later.
        if ("com.cross.stitch.joy.show_get_coins_dialog_action".equals(action) && activity.isVisible()) {
            int coins = intent.getIntExtra("coins", 0);
            // A zero or missing "coins" extra means the amount comes from the stored "extra_coins"
            // value. That value is read and reset to 0 before the dialog appears, so a repeat
            // broadcast shows 0. Only this branch credits the coins through Item.COIN.gain.
            if (coins == 0) {
                int extraCoins = SharedPreferencesUtil.getInt(activity, "extra_coins", 0);
                SharedPreferencesUtil.setInt(activity, "extra_coins", 0);
                new CoinsDialog.CoinsBuilder(activity)
                        .setCoins(extraCoins)
                        .show();
                Item.COIN.gain(GainLocation.SHARE, extraCoins);
            } else {
                new CoinsDialog.CoinsBuilder(activity)
                        .setCoins(coins)
                        .show();
            }
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).updateLeftMenuCoins();
            }
        }
    }
}
