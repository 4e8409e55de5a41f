/*
 * Turns numeric screen ids into new fragment instances: ids 0 to 3 give home tabs and ids 5 and 6
 * give other screens. Any other id returns null.
 */
package com.evnelia.app.cross.stitch.navigation;

import com.evnelia.app.cross.stitch.fragment.BaseFragment;
import com.evnelia.app.cross.stitch.fragment.BaseHomeFragment;
import com.evnelia.app.cross.stitch.fragment.FinishWorkFragment;
import com.evnelia.app.cross.stitch.fragment.GalleryFragment;
import com.evnelia.app.cross.stitch.fragment.HomeFragment;
import com.evnelia.app.cross.stitch.fragment.MyWorkFragment;
import com.evnelia.app.cross.stitch.fragment.PurchasedFragment;
import com.evnelia.app.cross.stitch.fragment.TurntableFragment;

public class FragmentFactory {
    /**
     * Indexed by the same ids as the factories: 5 "finish" matches FinishWorkFragment and 6
     * "turntable" matches TurntableFragment. Index 4, "tips", has no case, so createFragment(4)
     * returns null.
     */
    public static final String[] tabNames = new String[]{"home", "my_work", "gallery", "purchased", "tips", "finish", "turntable"};
    /**
     * These are exactly the ids that createHomeFragment accepts.
     */
    public static final int[] homeTabIds = new int[]{0, 1, 2, 3};

    public static BaseHomeFragment createHomeFragment(int id) {
        switch (id) {
            case 0:
                return new HomeFragment();
            case 1:
                return new MyWorkFragment();
            case 2:
                return new GalleryFragment();
            case 3:
                return new PurchasedFragment();
        }
        return null;
    }

    /**
     * Home-tab ids 0 to 3 are not handled here and return null.
     */
    public static BaseFragment createFragment(int id) {
        switch (id) {
            case 5:
                return new FinishWorkFragment();
            case 6:
                return new TurntableFragment();
        }
        return null;
    }
}
