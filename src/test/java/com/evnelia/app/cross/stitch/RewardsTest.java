/*
 * Drives the reward features through the real screens under Robolectric: each test sets item
 * counts or stored sign-in state, starts home through the inherited splash path, clicks the views
 * a player would, then checks item counts, stored values and the text shown. Item counts are
 * shared state read before and after each action, so the checks compare differences rather than
 * fixed totals. The private helpers open the wheel from the drawer, snapshot every item's count
 * into an EnumMap, advance the main looper's clock, and match the wheel's reward text against each
 * prize type.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.bean.TurnTableItem;
import com.evnelia.app.cross.stitch.config.SignConfig;
import com.evnelia.app.cross.stitch.dialog.CoinsDialog;
import com.evnelia.app.cross.stitch.dialog.RewardDialog;
import com.evnelia.app.cross.stitch.kotlin.ConsumeLocation;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.util.FormatUtil;
import com.ixtafen.policy.EwPolicySDK;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.EnumMap;

/** Coins and props: the daily check-in, the lucky wheel, a prop offer and the share-coins pop-up, reached as the player does. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest extends AppTest {

    @Test
    public void dailyCheckInCreditsTodaysCoinsAndAdvancesStreak() throws Exception {
        MainActivity main = startMain();
        int today = DateUtils.toDays(EwPolicySDK.getCurrentTime());
        // The sign-in state is set after home has started but before the daily dialog opens, so
        // the claim below works from a streak of 2 ending yesterday.
        SignConfig.INSTANCE.getSignDate().setValue(today - 1); // signed yesterday, on day 2 of the streak
        SignConfig.INSTANCE.getSignTimes().setValue(2);
        // Read after startup, so coins credited while home starts do not enter the expected
        // difference.
        int coins = Item.COIN.count();
        View drawer = main.findViewById(R.id.drawer);
        drawer.findViewById(R.id.menu_daily).performClick();
        // The dialog the menu click opened is the newest one Robolectric has recorded.
        Dialog daily = ShadowDialog.getLatestDialog();
        daily.findViewById(R.id.positive).performClick();
        // Advances the clock one second so any work the claim posts with a short delay runs before
        // the checks.
        idle(1);
        // Continuing a streak of 2 from yesterday makes today the third slot, index 2 of the list,
        // so the gain is the third reward; e.g. 1000 coins become 1180.
        assertEquals(coins + 180, Item.COIN.count()); // day 3 of 60/120/180/300/500
        assertEquals(3, (int) SignConfig.INSTANCE.getSignTimes().getValue());
        assertEquals(today, (int) SignConfig.INSTANCE.getSignDate().getValue());
        // The drawer counter uses the same thousands format as the helper, so with 1000 starting
        // coins it must read 1,180.
        assertEquals(FormatUtil.formatThousands(coins + 180), ((TextView) drawer.findViewById(R.id.coins)).getText().toString());
        // Child 2 of the row is the day just claimed; its check mark must now be visible.
        View slot = ((ViewGroup) daily.findViewById(R.id.linear)).getChildAt(2);
        assertEquals(View.VISIBLE, slot.findViewById(R.id.daily_right).getVisibility());
        daily.findViewById(R.id.cancel).performClick();
    }

    @Test
    public void coinSpinDebits200AndCreditsThePrizeShown() throws Exception {
        Item.SPIN.consume(ConsumeLocation.DEFAULT, Item.SPIN.count()); // the free spin is used up
        ActivityController<TurntableActivity> wheel = openTurntable(startMain());
        // Snapshot taken once the wheel is open, so only the spin itself changes the counts
        // compared later.
        EnumMap<Item, Integer> before = counts();
        View pay = wheel.get().findViewById(R.id.positive);
        assertTrue(pay.isShown() && pay.isEnabled());
        pay.performClick();
        // The 200-coin price is taken at the click, before the wheel stops, so the counter already
        // shows the lower balance.
        assertEquals(FormatUtil.formatThousands(before.get(Item.COIN) - 200), coinsText(wheel));
        // The price is passed so a coin prize is measured net of what the spin cost.
        assertPrizeShownIsCredited(wheel, before, 200);
    }

    @Test
    public void adSpinCreditsThePrizeShown() throws Exception {
        Item.SPIN.consume(ConsumeLocation.DEFAULT, Item.SPIN.count());
        ActivityController<TurntableActivity> wheel = openTurntable(startMain());
        EnumMap<Item, Integer> before = counts();
        View ad = wheel.get().findViewById(R.id.ad);
        assertTrue(ad.isShown() && ad.isEnabled()); // the rewarded video is ready
        ad.performClick();
        // Cost 0, because the video spin charges no coins.
        assertPrizeShownIsCredited(wheel, before, 0);
    }

    @Test
    public void bombOfferSellsABombForCoins() throws Exception {
        Item.BOMB.consume(ConsumeLocation.DEFAULT, Item.BOMB.count()); // none in stock, so the offer is paid
        MainActivity main = startMain();
        // Half a second lets the home list lay out so its view holders exist.
        idle(0.5);
        RecyclerView list = main.findViewById(R.id.content).findViewById(R.id.free_recycler_view);
        // Position 1 is the second picture of the free list; clicking its mask records the start
        // of the stitching screen.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mask).performClick();
        // Robolectric only records started activities, so the stitching screen is built here from
        // the recorded intent.
        ActivityController<StitchActivity> screen = Robolectric.buildActivity(StitchActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        StitchActivity stitch = screen.get();
        RecyclerView colours = stitch.findViewById(R.id.recycler_view);
        run(() -> colours.getAdapter() != null && colours.getAdapter().getItemCount() > 0, 300); // the work loads on a worker thread
        View bomb = stitch.findViewById(R.id.bomb);
        // Read just before the click so the only change is the bomb purchase.
        int coins = Item.COIN.count();
        bomb.performClick();
        View pay = stitch.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive);
        assertTrue(pay.isShown());
        pay.performClick();
        // With no bombs in stock the offer is paid: exactly 50 coins leave and exactly one bomb
        // arrives.
        assertEquals(coins - 50, Item.COIN.count());
        assertEquals(1, Item.BOMB.count());
        // The bought bomb becomes the active tool, shown by the button's selected state.
        assertTrue(bomb.isSelected());
        // Runs the screen through pause, stop and destroy, in the order Android uses.
        screen.pause().stop().destroy();
    }

    @Test
    public void pendingShareCoinsShowAndCreditOnHomeStart() throws Exception {
        SharedPreferencesUtil.setInt(app, "extra_coins", 200); // left by a share
        Intent home = throughSplash();
        // Read before home is built, because home credits the pending coins during its setup.
        int coins = Item.COIN.count();
        Robolectric.buildActivity(MainActivity.class, home).setup();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof CoinsDialog && shown.isShowing());
        // The pop-up shows the pending amount with a plus sign.
        assertEquals("+200", ((TextView) shown.findViewById(R.id.coins)).getText().toString());
        assertEquals(coins + 200, Item.COIN.count());
        // The stored value is reset to 0 rather than removed; a removed key would return the
        // default -1.
        assertEquals(0, SharedPreferencesUtil.getInt(app, "extra_coins", -1));
        idle(2);
        // Two seconds later the coins pop-up has closed without any click.
        assertFalse(shown.isShowing());
    }

    /** Lets the wheel stop (at most 10 s) and checks that the reward dialog names the prize the items gained. */
    private void assertPrizeShownIsCredited(ActivityController<TurntableActivity> wheel, EnumMap<Item, Integer> before, int cost) {
        // Eleven seconds leaves a one-second margin past the longest stop.
        idle(11);
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward instanceof RewardDialog && reward.isShowing());
        String shown = ((TextView) reward.findViewById(R.id.text)).getText().toString();
        boolean credited = false;
        for (TurnTableItem unit : TurnTableItem.values()) {
            Item item = unit.getItem();
            // The price is added back for coins so the gain is the prize alone: 1000 before, 200
            // paid and 100 won gives 900 - 1000 + 200 = 100.
            int gained = item.count() - before.get(item) + (item == Item.COIN ? cost : 0);
            // A match on any prize type is enough; the OR keeps an earlier match once found, and
            // an item with no gain is never compared.
            credited |= gained > 0 && app.getString(unit.getRewardText(), gained).equals(shown);
        }
        // The shown text is the failure message, so a mismatch reports what the dialog said.
        assertTrue(shown, credited);
        // After the prize the wheel's counter must show the final coin balance.
        assertEquals(FormatUtil.formatThousands(Item.COIN.count()), coinsText(wheel));
        wheel.pause().stop().destroy();
    }

    private MainActivity startMain() throws InterruptedException {
        // Home is built from the intent that the inherited splash path returns.
        return Robolectric.buildActivity(MainActivity.class, throughSplash()).setup().get();
    }

    /** The drawer's coin button opens the lucky wheel. */
    private ActivityController<TurntableActivity> openTurntable(MainActivity main) {
        main.findViewById(R.id.drawer).findViewById(R.id.add_coins).performClick();
        // The click only records the start; the wheel is built and set up from that recorded
        // intent.
        return Robolectric.buildActivity(TurntableActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static String coinsText(ActivityController<TurntableActivity> wheel) {
        return ((TextView) wheel.get().findViewById(R.id.coins)).getText().toString();
    }

    private static EnumMap<Item, Integer> counts() {
        // One entry per item, taken at the moment of the call, for later before-and-after
        // comparison.
        EnumMap<Item, Integer> counts = new EnumMap<>(Item.class);
        for (Item item : Item.values()) counts.put(item, item.count());
        return counts;
    }

    private static void idle(double seconds) {
        // Runs every main-looper task due within the span; e.g. 0.5 seconds becomes 500 ms, and
        // the cast drops any fraction of a millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }
}
