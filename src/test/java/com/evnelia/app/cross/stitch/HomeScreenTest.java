package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.GroupActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.fragment.HomeFragment;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;

import org.junit.After;
import org.robolectric.Robolectric;

/** The home screen (MainActivity) reached as a user does, with its tabs and packs. */
abstract class HomeScreenTest extends AppTest {
    protected MainActivity main;

    /** The open tab outlives the activity (a static), so each test leaves home on the first tab. */
    @After
    public void backToFirstTab() {
        if (main != null) main.onChangeToFragment(0, null);
    }

    protected MainActivity home() throws InterruptedException {
        return main(throughSplash());
    }

    protected MainActivity main(Intent start) throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        run(() -> false, 5);
        return main;
    }

    /** Opens the first pack of the newest list. */
    protected GroupActivity openPack(MainActivity main) throws InterruptedException {
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        RecyclerView newest = (RecyclerView) home.getALLFragment().getView();
        newest.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mask).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, next).setup().get();
        run(() -> false, 5);
        return group;
    }

    /** Clicks the bottom menu entry and returns the list of the tab it shows. */
    protected static RecyclerView tab(MainActivity main, int menu, int position) throws InterruptedException {
        main.findViewById(menu).performClick();
        run(() -> false, 5);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[position]);
        assertFalse(tab.isHidden());
        return tab.getView().findViewById(R.id.recycler_view);
    }

    /** The Free picture pictures/name.png. */
    protected static WorkRecord picture(String name) {
        for (WorkRecord work : new PictureRepository().listByGroup(new GroupRepository().findDefaultGroup().getId())) {
            if (work.getPixelsBitmap().equals("local://pictures/" + name + ".png")) return work;
        }
        throw new AssertionError(name);
    }
}
