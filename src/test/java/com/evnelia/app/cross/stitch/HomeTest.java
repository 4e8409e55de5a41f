/*
 * Drives the home screen from a first launch, through home() or openPack(), then checks what each
 * tap starts or changes: the tab titles, the intent a free picture or a my-works row starts, the
 * pack screen's title, a pack bought with coins or sent to the lucky spin, share coins credited at
 * start, deleting a work, and the purchased list. Most checks read the started intent from
 * Robolectric's shadow rather than running the next screen, and the coin, pack and work checks
 * read the repositories directly. The first launch leaves 1000 coins, the Flowers pack with unique
 * id 1 locked, and one work on the free15 picture, and the tests rely on all three.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.GroupActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.CoinsDialog;
import com.evnelia.app.cross.stitch.fragment.HomeFragment;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;
import com.google.android.material.tabs.TabLayout;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen's jobs, from a first launch: the tabs, opening a free picture, opening and buying a pack, pending
 * share coins, my works (open, delete) and purchased packs.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends HomeScreenTest {

    @Test
    public void homeTabsAreFreeNewestAndEachCategory() throws Exception {
        // The titles are collected in tab order, so the comparison also checks that Free comes
        // before Newest and Newest before the single Flowers category tab.
        TabLayout tabs = home().findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // pack 0 and category 1 are named in language.json
        assertEquals(Arrays.asList("Free", "Newest", "Flowers"), titles);
    }

    @Test
    public void tappingFreePictureOpensStitchScreenWithIt() throws Exception {
        MainActivity main = home();
        // The free list sits in the activity's own layout, so it is found without choosing a tab
        // first.
        RecyclerView list = main.findViewById(R.id.free_recycler_view);
        // free4 is last in the free order
        int last = list.getAdapter().getItemCount() - 1;
        // The tap goes to the row's mask view, as in every list check here.
        list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.mask).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        // The picture id must match the free4 record found by its pixels path, and no work id may
        // be passed.
        assertEquals(picture("free4").getId().longValue(), next.getLongExtra("pid", -1));
        assertFalse(next.hasExtra("wid"));
    }

    @Test
    public void tappingNewestRowOpensPackWithTitleAndCount() throws Exception {
        // openPack taps the first Newest row, which is the Flowers pack, so its sub title counts
        // that pack's 2 pictures.
        GroupActivity group = openPack(home());
        assertEquals("Flowers", group.getSupportActionBar().getTitle().toString());
        assertEquals("2 pictures", ((TextView) group.findViewById(R.id.sub_title)).getText().toString());
    }

    @Test
    public void packRowShowsWholeCoverThenNameAndPrice() throws Exception {
        MainActivity main = home();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting Newest lets the pack list lay out, so the row below has real sizes to measure.
        run(() -> false, 5);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        // The Newest list is the view of the home fragment's ALL fragment, and its row 0 is
        // Flowers.
        ViewGroup row = (ViewGroup) ((RecyclerView) home.getALLFragment().getView()).findViewHolderForAdapterPosition(0).itemView;
        TextView name = row.findViewById(R.id.name_text);
        assertEquals("Flowers", name.getText().toString());
        // top is set once, to the cover's bottom, so name and price are each checked to start
        // below the cover and to end inside the row; every part must also have a height.
        int top = 0; // each part in turn, below the one before and inside the row
        for (View part : new View[]{row.findViewById(R.id.img), name, row.findViewById(R.id.coins)}) {
            Rect inRow = new Rect(0, 0, part.getWidth(), part.getHeight());
            row.offsetDescendantRectToMyCoords(part, inRow);
            assertTrue(part.getHeight() > 0 && inRow.top >= top && inRow.bottom <= row.getHeight());
            if (top == 0) top = inRow.bottom;
        }
    }

    @Test
    public void buyingPackSpendsCoinsAndUnlocksIt() throws Exception {
        GroupActivity group = openPack(home());
        // The price is read from the repository so the test holds for any price up to the 1000
        // starting coins.
        int price = new GroupRepository().findByUniqueId(1).getPrice();
        assertTrue(price > 0 && price <= 1000);
        group.findViewById(R.id.buy).performClick();
        // The confirm dialog's positive button makes the purchase.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        run(() -> false, 5);
        // For a price of 300, 700 coins would remain.
        assertEquals(1000 - price, Item.COIN.count());
        // enable 1 marks the pack bought, and the buy footer is then hidden.
        assertEquals(1, new GroupRepository().findByUniqueId(1).getEnable());
        assertEquals(View.GONE, group.findViewById(R.id.footer).getVisibility());
    }

    @Test
    public void tooFewCoinsForPackOpensLuckySpin() throws Exception {
        GroupActivity group = openPack(home());
        // Ten coins are set after the pack screen is open, so it is the confirm step that meets
        // the low balance.
        Item.COIN.updateValue(10);
        group.findViewById(R.id.buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // The pack screen starts the lucky spin instead of spending, and both the coins and the
        // pack's locked state stay as they were.
        assertEquals(TurntableActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
        assertEquals(10, Item.COIN.count());
        assertEquals(0, new GroupRepository().findByUniqueId(1).getEnable());
    }

    @Test
    public void pendingShareCoinsAreCreditedOnce() throws Exception {
        Intent start = throughSplash();
        // The pending coins are stored after the splash but before home is built, so home's start
        // is what credits them.
        SharedPreferencesUtil.setInt(app, "extra_coins", 200);
        MainActivity main = main(start);
        // 1000 starting coins plus the 200 pending give 1200, which the drawer shows with a
        // grouping separator.
        assertEquals(1200, Item.COIN.count());
        assertEquals("1,200", ((TextView) main.findViewById(R.id.drawer).findViewById(R.id.coins)).getText().toString());
        // The pending value is cleared to 0, which keeps a later start from crediting it again.
        assertEquals(0, SharedPreferencesUtil.getInt(app, "extra_coins", 0));
        // The shown dialogs are searched for the CoinsDialog, which states the +200 credited.
        Dialog shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CoinsDialog).findFirst().get();
        assertEquals("+200", ((TextView) shown.findViewById(R.id.coins)).getText().toString());
    }

    @Test
    public void myWorksListsTheWorkAndReopensIt() throws Exception {
        MainActivity main = home();
        // The work is taken before the tab opens; tutorialWork asserts it is the only one.
        ProgressRecord work = tutorialWork();
        RecyclerView list = tab(main, R.id.menu_my_work, 1);
        assertEquals(2, list.getAdapter().getItemCount()); // a spacer row, then the work
        // Position 1 skips the spacer row.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mask).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        // Reopening passes both the work id and its picture id.
        assertEquals(work.getId().longValue(), next.getLongExtra("wid", -1));
        assertEquals(work.getPicId(), next.getLongExtra("pid", -1));
    }

    @Test
    public void deletingWorkRemovesItAndClearsPictureFill() throws Exception {
        MainActivity main = home();
        // The first launch left a recent fill on free15 and a fill file for its work; the deletion
        // must remove both.
        assertNotNull(picture("free15").getRecentFill());
        File fill = new File(new WorkRepository().listWorks().get(0).getFillBitmap());
        assertTrue(fill.exists());
        RecyclerView list = tab(main, R.id.menu_my_work, 1);
        // The row's more button opens a popup menu, found as the app's latest popup window.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.more_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the delete posted before the repository, the file and
        // the list are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new WorkRepository().listWorks().isEmpty());
        assertFalse(fill.exists());
        assertNull(picture("free15").getRecentFill());
        // Only the spacer row remains, and the my works tab shows its empty notice.
        assertEquals(1, list.getAdapter().getItemCount());
        View myWorks = main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[1]).getView();
        assertEquals(View.VISIBLE, myWorks.findViewById(R.id.no_stitch).getVisibility());
    }

    @Test
    public void purchasedPacksAreListedAndOpen() throws Exception {
        MainActivity main = home();
        PackRecord pack = new GroupRepository().findByUniqueId(1);
        // The pack is unlocked through the repository before the purchased tab opens, so the list
        // it builds includes it.
        pack.setEnable(1);
        new GroupRepository().update(pack);
        // Purchased is position 3 in FragmentFactory.tabNames.
        RecyclerView list = tab(main, R.id.menu_purchased, 3);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Flowers", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
        row.findViewById(R.id.mask).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        // The gid extra is the id from getId, which need not equal the unique id 1 used to find
        // the pack.
        assertEquals(pack.getId().longValue(), next.getLongExtra("gid", -1));
    }

    /** The open tab outlives the activity (a static), so each test leaves home on the first tab. */
    /** The one work the first launch leaves: the tutorial picture's (free15). */
    private static ProgressRecord tutorialWork() {
        // Exactly one work must exist and belong to free15, so a different first launch fails here
        // rather than inside a later check.
        List<ProgressRecord> works = new WorkRepository().listWorks();
        assertEquals(1, works.size());
        assertEquals(picture("free15").getId().longValue(), works.get(0).getPicId());
        return works.get(0);
    }
}
