/*
 * Exercises the dialogs of the stitch editor and the home screen under Robolectric, on top of
 * inherited fields and helpers: home, act, board, picture, colours, pieceOf, openNew, pick, tap,
 * zoomIn and balls. Each test builds home or the editor, clicks a control, takes the newest dialog
 * from ShadowDialog, and checks its texts, the settings values, coin and spin counts, stored works
 * and the next started activity. The streak tests share openStreakRecovery, which breaks the
 * streak, and assertSignsDay, which confirms the daily dialog that follows. openPicture and stitch
 * give the editor tests a picture with a chosen number of cells filled.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.ShareActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.config.SignConfig;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.CoinsCloseDialog;
import com.evnelia.app.cross.stitch.dialog.GameWaitDialog;
import com.evnelia.app.cross.stitch.dialog.RewardDialog;
import com.evnelia.app.cross.stitch.dialog.SettingDialog;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.CSEventHelper;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;
import com.evnelia.app.cross.stitch.view.StitchView;
import com.ixtafen.policy.EwPolicySDK;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.util.DateUtils;
import com.ixtafen.util.DebugConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The dialogs of the editor and the home screen: settings, work info, streak recovery, finish spin, prompts. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends StitchScreenTest {
    /** Back to a fresh install's values, which the settings objects (statics) would otherwise carry into the next test. */
    @After
    public void settingsBack() {
        AppSettings.INSTANCE.getSinglePointMode().setValue(true);
        AppSettings.INSTANCE.getLensSwitch().setValue(true);
        AppSettings.INSTANCE.getLetterNumber().setValue(true);
        AppSettings.INSTANCE.getVideoTutorial().setValue(true);
        AppSettings.INSTANCE.getStitchMode().setValue(true);
        // Letter symbols match the letterNumber default of true that is restored above.
        StitchView.Companion.setSymbols(StitchView.Companion.letterSymbols());
        // A sign date of 0 and zero sign times stand for a streak that has never been signed.
        SignConfig.INSTANCE.getSignDate().setValue(0);
        SignConfig.INSTANCE.getSignTimes().setValue(0);
    }

    @Test
    public void settingsSheetWritesSwitchesAndRelabelsBoard() throws Exception {
        openPicture();
        act.findViewById(R.id.setting).performClick();
        // The newest dialog is the one the click just opened.
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof SettingDialog && settings.isShowing());
        // Tapping the row flips both the setting and its switch, here from the default true to
        // false.
        settings.findViewById(R.id.setting_single).performClick();
        assertFalse(AppSettings.INSTANCE.getSinglePointMode().getValue());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_single)).isChecked());
        assertEquals(app.getString(R.string.setting_single_close), text(settings, R.id.single_title));
        settings.findViewById(R.id.setting_lens).performClick();
        assertFalse(AppSettings.INSTANCE.getLensSwitch().getValue());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_lens)).isChecked());

        // Opens a separate chooser dialog on top of the settings sheet.
        settings.findViewById(R.id.setting_number).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        String numbers = app.getString(R.string.number_letter_choose_number);
        // The position of the numbers choice is not fixed, so it is found by its text.
        choose.findViewById(numbers.equals(text(choose, R.id.choose1)) ? R.id.choose1 : R.id.choose2).performClick();
        choose.findViewById(R.id.done).performClick();
        run(() -> false, 2); // listeners hear of it on the main thread
        assertFalse(AppSettings.INSTANCE.getLetterNumber().getValue());
        assertEquals(numbers, text(settings, R.id.number_desc));
        assertTrue(settings.findViewById(R.id.number_img).isSelected());
        // Choosing numbers replaces the board's static symbol table.
        assertArrayEquals(StitchView.Companion.numberSymbols(), StitchView.symbols());

        settings.findViewById(R.id.close).performClick();
        run(() -> false, 1); // the dismiss listener runs from the main looper
        assertFalse(settings.isShowing());
        // Closing the sheet applies single-point mode to the board.
        assertFalse(board.getSinglePointMode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void workInfoShowsProgressAndReceivePaysTheVideoReward() throws Exception {
        openPicture();
        // One past a third of the cells. For example, a total of 576 gives done = 192 + 1 = 193.
        int total = board.getTotalCount(), done = total / 3 + 1; // past the first of two milestones
        stitch(done);
        assertEquals(total - done, board.getRemainCount());
        act.findViewById(R.id.check).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // Integer percent: with 576 and 193, 100 * 193 / 576 = 33, shown as "33%".
        assertEquals(100 * done / total + "%", text(info, R.id.progress_text));
        assertFalse(text(info, R.id.use_time).isEmpty());
        assertEquals("+80", text(info, R.id.tip_text)); // the first of the 80 / 100 rewards
        View receive = info.findViewById(R.id.receive);
        assertTrue(receive.isShown() && receive.isEnabled());
        // Coin count taken before claiming, so the reward can be measured.
        int coins = Item.COIN.count();
        receive.performClick();
        run(() -> false, 10);
        assertFalse(info.isShowing());
        // The video reward adds exactly the 80 shown.
        assertEquals(coins + 80, Item.COIN.count());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof CoinsCloseDialog && shown.isShowing());
        assertEquals("+80", text(shown, R.id.coins));
        // Bit 2 of the work's removeAd field records the claim; the check polls up to 50 rounds
        // for the write.
        assertTrue(run(() -> (new WorkRepository().findLatestWork(picture.getId()).getRemoveAd() & 2) != 0, 50)); // claimed
    }

    @Test
    public void streakRecoveryByCoinsKeepsTheStreak() throws Exception {
        // The streak was last signed three days ago, on day 3.
        Dialog streak = openStreakRecovery(startMain());
        int coins = Item.COIN.count();
        // Paying 100 coins recovers the streak.
        streak.findViewById(R.id.positive).performClick();
        assertEquals(coins - 100, Item.COIN.count());
        // The sign date moves to yesterday, so the streak is unbroken and the daily dialog that
        // follows signs day 4 for 300 coins.
        assertEquals(today() - 1, (int) SignConfig.INSTANCE.getSignDate().getValue());
        assertSignsDay(4, 300, coins - 100);
    }

    @Test
    public void streakRecoveryByVideoKeepsTheStreak() throws Exception {
        Dialog streak = openStreakRecovery(startMain());
        int coins = Item.COIN.count();
        View ad = streak.findViewById(R.id.ad);
        assertTrue(ad.isEnabled());
        // The video route recovers the streak without spending coins.
        ad.performClick();
        run(() -> false, 5);
        assertEquals(today() - 1, (int) SignConfig.INSTANCE.getSignDate().getValue());
        assertSignsDay(4, 300, coins);
    }

    @Test
    public void streakRestartSignsDayOne() throws Exception {
        Dialog streak = openStreakRecovery(startMain());
        int coins = Item.COIN.count();
        // Cancel gives up the streak, so today signs day 1 for 60 coins.
        streak.findViewById(R.id.cancel).performClick();
        assertSignsDay(1, 60, coins);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void finishingGivesASpinThatTurnsTheWheelThenGoesToShare() throws Exception {
        openPicture();
        // Fills every cell, which finishes the work.
        stitch(board.getTotalCount());
        // Waits until the next started activity is the turntable.
        assertTrue(run(() -> shadowOf(app).peekNextStartedActivity() != null
                && TurntableActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()), 100));
        int spins = Item.SPIN.count();
        // Builds the wheel from that intent and takes it off the queue, so the later share intent
        // is next.
        TurntableActivity wheel = Robolectric.buildActivity(TurntableActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(spins + 1, Item.SPIN.count()); // FinishWorkFragment grants one
        // The finish message carries the count 1 formatted into its string.
        assertEquals(String.format(app.getString(R.string.finish_msg_2), 1), text(wheel.findViewById(R.id.fragment), R.id.finish_msg));
        View spin = wheel.findViewById(R.id.spin);
        assertTrue(run(spin::isShown, 30)); // shown once the finish animation has played
        int items = itemTotal();
        // The spin click uses up the spin that finishing granted.
        spin.performClick();
        assertEquals(spins, Item.SPIN.count());
        run(() -> false, 110); // the wheel starts by itself and stops within 10 s
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward instanceof RewardDialog && reward.isShowing());
        // Before the spin the total was items; the spin removes one, so a prize of at least one
        // item brings the total back to items or more, which is what total + 1 > items checks.
        assertTrue(itemTotal() + 1 > items); // the prize shown is credited
        View content = ((ViewGroup) reward.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A touch-up on the dialog's content view closes it.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        run(() -> false, 1);
        assertFalse(reward.isShowing());
        // Closing the reward finishes the wheel and starts the share screen.
        assertTrue(wheel.isFinishing());
        assertEquals(ShareActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the board redraws while zooming; the legacy canvas runs out of memory
    public void idleEditorShowsTheInterstitialThroughTheWaitDialog() throws Exception {
        openPicture();
        act.findViewById(R.id.zoom_in).performClick(); // a tap restarts the 45 s idle timer
        // Interstitial count taken before the idle period.
        int shown = CSEventHelper.INSTANCE.getInterstitialCount().getValue();
        // Advancing the main looper by 45 s fires the idle timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof GameWaitDialog && wait.isShowing());
        // Steps one second at a time, for at most 120 s, until the wait dialog closes.
        for (int i = 0; i < 120 && wait.isShowing(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(wait.isShowing()); // closed 3 s after the interstitial
        // Exactly one interstitial was shown.
        assertEquals(shown + 1, (int) CSEventHelper.INSTANCE.getInterstitialCount().getValue());
    }

    @Test
    public void upgradePromptForOldInstallOpensStitchMode() throws Exception {
        SharedPreferencesUtil.putInt(app, "debug_config_version_code", 40); // an install older than level 43
        SharedPreferencesUtil.putInt(app, "debug_config_first_version_code", 40);
        // Rereads the stored version codes, so this must run before home is built.
        DebugConfig.init(app);
        // Stitch mode is off when home starts, so the upgrade prompt is offered.
        AppSettings.INSTANCE.getStitchMode().setValue(false);
        Robolectric.buildActivity(MainActivity.class, home).setup();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // The cancel button shows the thanks label.
        assertEquals(app.getString(R.string.upgrade_opt_thanks), text(upgrade, R.id.cancel));
        upgrade.findViewById(R.id.confirm).performClick();
        assertFalse(upgrade.isShowing());
        // Confirming turns stitch mode on and opens the stitch editor.
        assertTrue(AppSettings.INSTANCE.getStitchMode().getValue());
        assertEquals(StitchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tutorialVideoPlaysZoomMoveAndFillClips() throws Exception {
        openPicture();
        act.findViewById(R.id.setting).performClick();
        // The tutorial entry opens an overlay inside the activity, not a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_tutorial).performClick();
        View overlay = act.findViewById(R.id.custom_dialog_view);
        VideoView video = overlay.findViewById(R.id.video_view);
        // Each next click advances one clip and its title; the third clip ends with the OK label
        // on the button.
        assertClip(video, 0x7f100011, R.string.tutorial_zoom, overlay);
        overlay.findViewById(R.id.next).performClick();
        assertClip(video, 0x7f100009, R.string.tip_move, overlay);
        overlay.findViewById(R.id.next).performClick();
        assertClip(video, R.raw.simply_fill, R.string.tutorial_fill_simple, overlay);
        assertEquals(app.getString(R.string.tutorial_ok), text(overlay, R.id.next));
        overlay.findViewById(R.id.next).performClick();
        run(() -> false, 10);
        // The OK click removes the overlay from the activity.
        assertNull(act.findViewById(R.id.custom_dialog_view));
    }

    @Test
    public void backInTutorialAsksAndSkipLeaves() throws Exception {
        AppSettings.INSTANCE.getVideoTutorial().setValue(false); // shows the drawer's tutorial entry
        MainActivity main = startMain();
        main.findViewById(R.id.drawer).findViewById(R.id.menu_tips).performClick();
        // The drawer entry starts the stitch editor, which is built from the queued intent.
        act = Robolectric.buildActivity(StitchActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(run(() -> !balls().isEmpty(), 300));
        // Back during the tutorial asks first and does not finish the activity.
        act.onBackPressed();
        Dialog skip = ShadowDialog.getLatestDialog();
        assertTrue(skip.isShowing());
        assertFalse(act.isFinishing());
        skip.findViewById(R.id.skip).performClick();
        assertFalse(skip.isShowing());
        assertTrue(act.isFinishing());
    }

    @Test
    public void rateBannerOpensTheStorePage() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.drawer).findViewById(R.id.menu_rate).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.banner_rate_msg), text(rate, R.id.msg));
        // The positive button closes the banner and starts a view intent on the store page of this
        // package.
        rate.findViewById(R.id.positive).performClick();
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationBannerOpensNotificationSettingsOnce() throws Exception {
        SignConfig.INSTANCE.getSignDate().setValue(today()); // signed today: no daily dialog
        // Notifications are disabled, which is what makes home show the notification banner.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Robolectric.buildActivity(MainActivity.class, home).setup();
        Dialog banner = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.banner_notification), text(banner, R.id.msg));
        // The flag is stored as false once the banner is shown, so it is shown only once.
        assertFalse(SharedPreferencesUtil.getBoolean(app, "notification_dialog", true));
        banner.findViewById(R.id.positive).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Positive opens the system's notification settings for this app's package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void continueBannerForAnUnfinishedWorkReopensIt() throws Exception {
        MainActivity main = startMain();
        ProgressRecord work = new WorkRepository().listWorks().get(0); // the tutorial work the first launch leaves
        main.findViewById(R.id.menu_my_work).performClick();
        run(() -> false, 5);
        // The my-work tab's fragment is found by the name at index 1 of the tab table.
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[1]).getView().findViewById(R.id.recycler_view);
        // The more button of the item at position 1 opens a popup whose share entry is clicked.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.more_share).performClick();
        // Sharing an unfinished work shows a banner that offers to continue it.
        Dialog banner = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.banner_share_msg), text(banner, R.id.msg));
        banner.findViewById(R.id.positive).performClick();
        assertFalse(banner.isShowing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        // Continuing reopens that same work in the stitch editor.
        assertEquals(work.getId().longValue(), next.getLongExtra("wid", -1));
        main.findViewById(R.id.menu_home).performClick(); // MainActivity keeps its tab (a static) for the next start
    }

    /** Broken streak: last signed three days ago on day 3; the drawer's daily entry offers recovery. */
    private Dialog openStreakRecovery(MainActivity main) {
        SignConfig.INSTANCE.getSignDate().setValue(today() - 3);
        SignConfig.INSTANCE.getSignTimes().setValue(3);
        main.findViewById(R.id.drawer).findViewById(R.id.menu_daily).performClick();
        Dialog streak = ShadowDialog.getLatestDialog();
        // The message names day 4, the day that recovery would sign.
        assertTrue(text(streak, R.id.msg).contains(app.getString(R.string.daily_days_count, 4)));
        return streak;
    }

    /** The daily dialog now open signs the given streak day for the given coins. */
    private void assertSignsDay(int day, int reward, int coins) {
        // The daily dialog must already be showing when this runs.
        Dialog daily = ShadowDialog.getLatestDialog();
        assertTrue(daily.isShowing());
        daily.findViewById(R.id.positive).performClick();
        assertEquals(coins + reward, Item.COIN.count());
        assertEquals(day, (int) SignConfig.INSTANCE.getSignTimes().getValue());
        assertEquals(today(), (int) SignConfig.INSTANCE.getSignDate().getValue());
    }

    private void assertClip(VideoView video, int raw, int title, View overlay) throws Exception {
        // The video URI is built from the package name and the raw resource id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + raw, shadowOf(video).getVideoURIString());
        // The id must be a raw resource with at least one byte of content.
        assertEquals("raw", app.getResources().getResourceTypeName(raw));
        assertTrue(app.getResources().openRawResource(raw).read() != -1);
        assertEquals(app.getString(title), text(overlay, R.id.title));
    }

    /** From home (signed today, so no daily dialog), opens the Free picture free4.png as FreeFragment does: its id as "pid". */
    private void openPicture() throws InterruptedException {
        SignConfig.INSTANCE.getSignDate().setValue(today());
        Robolectric.buildActivity(MainActivity.class, home).setup();
        // openNew comes from the base class.
        openNew();
    }

    /** Zooms in and stitches the first n cells of the picture, colour by colour, as the palette numbers them. */
    private void stitch(int n) throws Exception {
        zoomIn();
        // Palette colours are numbered from 1. The loop stops once n is used up; because n-- is a
        // post-decrement, exactly n cells are tapped, so for n = 2 two cells are tapped and the
        // test fails for the rest.
        for (int p = 1; p <= colours && n > 0; p++) {
            pick(p);
            for (int r = 0; r < pieceOf.length; r++) {
                for (int c = 0; c < pieceOf[r].length; c++) {
                    if (pieceOf[r][c] == p && n-- > 0) tap(new int[]{r, c});
                }
            }
            run(() -> false, 3); // lets the automatic save run
        }
    }

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, home).setup().get();
    }

    /**
     * Sums the counts of every Item value; used to detect a credited prize.
     */
    private static int itemTotal() {
        int sum = 0;
        for (Item item : Item.values()) sum += item.count();
        return sum;
    }

    /**
     * Today as a day number taken from the policy SDK's clock, the same scale as the sign date.
     */
    private static int today() {
        return DateUtils.toDays(EwPolicySDK.getCurrentTime());
    }

    private static String text(Dialog dialog, int id) {
        // Looks the view up through the dialog window's decor view.
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Fails the test if the id is not in this view tree.
        assertNotNull(view);
        return view.getText().toString();
    }
}
