/*
 * Builds the home screen as a tabbed pager of pattern lists and keeps a lucky-spin toolbar icon in
 * step with reward-video availability. initView inflates the layout, registers this fragment as an
 * ad-load listener and registers a receiver for the WAIT_SPIN broadcast; initData then creates the
 * pages and tabs, and onAddCategory can append more later. checkIconState reads video
 * availability, tints the icon and plays its spin animation, and it is reached from initData,
 * onResume, ad-load callbacks and the receiver. The visible and familyCtrl flags gate those
 * refreshes, and spinEnable caches the last result for menu creation.
 */
package com.evnelia.app.cross.stitch.fragment;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.AppConfig;
import com.evnelia.app.cross.stitch.activity.AlbumActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.adapter.FragmentAdapter;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.kotlin.RewardVideo;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.util.SnackbarHelper;
import com.ixtafen.abstractadlib.AdEventCallback;
import com.ixtafen.abstractadlib.AdManager;
import com.ixtafen.util.PermissionUtil;
import com.google.android.material.tabs.TabLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeFragment extends BaseHomeFragment implements AdEventCallback {
    private static final String TAG = "HomeFragment";
    protected ViewPager mViewPager;
    private TabLayout mTabLayout;
    private List<Fragment> fragments;
    private List<String> titles;
    private FragmentAdapter adapter;
    private FreeFragment mFreeFragment;
    private ALLFragment mALLFragment;
    /**
     * Maps category id to its page so callers can reach one directly; filled in initData and
     * onAddCategory, and holds neither the free page nor the newest page.
     */
    private Map<Integer, CategoryFragment> fragmentMap;
    /**
     * True between onResume and onPause; ad-load and broadcast refreshes are skipped while it is
     * false.
     */
    private boolean visible;
    /**
     * When true the spin menu item is hidden, and icon refreshes from onResume, ad loads and the
     * receiver are skipped.
     */
    private boolean familyCtrl;
    private Handler mHandler;
    /**
     * Availability seen by the last checkIconState call; a change from false to true is what
     * triggers the spin animation.
     */
    private boolean spinEnable;

    private static final String WAIT_SPIN = "cross.stitch.wait_spin";
    private HomeTimeReceiver mReceiver;

    /**
     * Set by onCreateOptionsMenu and null until the menu exists, in which case checkIconState only
     * updates spinEnable.
     */
    private MenuItem spinItem;

    public ALLFragment getALLFragment() {
        return mALLFragment;
    }

    public FreeFragment getFreeFragment() {
        return mFreeFragment;
    }

    /**
     * Returns null for an id that has no page.
     */
    public CategoryFragment getCategoryFragment(int categoryId) {
        return fragmentMap.get(categoryId);
    }

    public Set<Integer> getCategoryKeySet() {
        return fragmentMap.keySet();
    }

    @Override
    public void initData() {
        // Keeps two pages on each side of the current one alive, so neighbouring lists are not
        // rebuilt on every swipe.
        mViewPager.setOffscreenPageLimit(2);
        titles = new ArrayList<>();
        fragments = new ArrayList<>();

        GroupRepository groupRepository = new GroupRepository();
        // Tab order is fixed: index 0 is the default group's free page, index 1 the newest page,
        // and category pages follow; showAllFragment and the show_all argument rely on index 1.
        PackRecord freePack = groupRepository.findDefaultGroup();

        String title = freePack.getDisplayName(getContext());
        titles.add(title);
        mTabLayout.addTab(mTabLayout.newTab().setText(title));
        Fragment freeFragment = mFreeFragment = new FreeFragment();
        fragments.add(freeFragment);

        fragmentMap = new HashMap<>();
        title = getString(R.string.newest);
        titles.add(title);
        mTabLayout.addTab(mTabLayout.newTab().setText(title));
        Fragment allFragment = mALLFragment = new ALLFragment();
        fragments.add(allFragment);
        int[] ids = getAscCategories();
        for (int i = 0; i < ids.length; i++) {

            titles.add(getCategoryName(ids[i]));
            mTabLayout.addTab(mTabLayout.newTab().setText(getCategoryName(ids[i])));
            Fragment fragment = new CategoryFragment();
            Bundle bundle = new Bundle();
            // The page takes its category from the "id" argument; onAddCategory builds pages the
            // same way.
            bundle.putInt("id", ids[i]);
            fragment.setArguments(bundle);
            fragments.add(fragment);
            fragmentMap.put(ids[i], (CategoryFragment) fragment);
        }
        adapter = new FragmentAdapter(getChildFragmentManager(), fragments, titles);
        mViewPager.setAdapter(adapter);
        // setupWithViewPager repopulates the tabs from the adapter's page titles, so titles must
        // mirror the tab texts added above.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(adapter);

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getBoolean("show_all", false)) {
                // Jumps to the newest page without a scroll animation when the caller passed
                // show_all.
                mViewPager.setCurrentItem(1, false);
            }
        }
        visible = true;
        familyCtrl = false;
        // Reset to false so the check below treats an available video as a change and animates if
        // the menu icon already exists.
        spinEnable = false;
        checkIconState(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void changeDrawableColor(Drawable drawable, int color) {
        drawable.setTint(color);
    }

    private static final int GREEN_COLOR = 0xff14c82b;
    /**
     * Returns whether the spin's reward video is ready and refreshes the icon to match. With a
     * video ready the icon is tinted green, and it spins three full turns (0 to 1080 degrees over
     * 1000 ms) only when availability just went from false to true or initView forces it. Without
     * one it is tinted opaque black. spinEnable is updated even when spinItem is null.
     */
    private boolean checkIconState(boolean initView) {
        boolean able = RewardVideo.AUTO_CHECK_TURNTABLE.hasVideo();
        if (spinItem != null) {
            final Drawable drawable = spinItem.getIcon();
            if (able) {
                changeDrawableColor(drawable, GREEN_COLOR);
                if (able != spinEnable || initView) {
                    ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f * 3);
                    animator.addUpdateListener(animation -> {
                        try {
                            ((ViewGroup) mToolbar.getChildAt(2)).getChildAt(0).setRotation((Float) animation.getAnimatedValue());
                        } catch (Exception ignored) {
                        }
                    });
                    animator.setDuration(1000);
                    animator.start();
                }
            } else {
                changeDrawableColor(drawable, 0xff000000);
            }
        }
        spinEnable = able;
        return able;
    }

    /**
     * Orders the stored category ids by AppConfig.CATEGORY_ORDER, then appends ids absent from
     * that order in repository order. Example: stored [5, 2, 9] with order [2, 7, 5] places 2,
     * skips 7, places 5, leaving [9], so the result is [2, 5, 9].
     */
    private int[] getAscCategories() {
        List<Integer> ids = new GroupRepository().listCategoryIds();
        int[] id = new int[ids.size()];
        int index = 0;
        for (int cid: AppConfig.CATEGORY_ORDER) {
            // Stops walking the order list once every stored id has been placed.
            if (ids.size() > 0) {
                if (ids.contains(cid)) {
                    id[index++] = cid;
                    // The Integer cast makes this remove by value rather than by index.
                    ids.remove((Integer) cid);
                }
            } else break;
        }
        if (ids.size() > 0) {
            for (int i = 0; i < ids.size(); i++) {
                id[index + i] = ids.get(i);
            }
        }
        return id;
    }

    private String getCategoryName(int id) {
        String name = AppConfig.categoryNames.get(id);
        // Categories without a configured name fall back to the generic new_ string.
        return name == null ? getString(R.string.new_) : name;
    }

    /**
     * Schedules a one-shot wall-clock alarm that fires the WAIT_SPIN broadcast time milliseconds
     * from now, which HomeTimeReceiver handles. Because the action and request code are fixed, a
     * new call replaces any alarm still pending from this method.
     */
    private void sendWatchAdAlarmBroadcast(long time) {
        Intent intent = new Intent(WAIT_SPIN);
        PendingIntent broadcast = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, time + System.currentTimeMillis(), broadcast);
    }

    @Override
    public View initView() {
        View view =  mInflater.inflate(R.layout.fragment_home, null);
        mViewPager = view.findViewById(R.id.pager);
        mTabLayout = view.findViewById(R.id.tabs);
        setHasOptionsMenu(true);
        // Created on the thread running initView; ad-load checks and the delayed toolbar reset are
        // posted through it.
        mHandler = new Handler();

        // Paired with the removals in onDestroyView, so the listener and the receiver live as long
        // as the view.
        AdManager.INSTANCE.getLoadNotifier().addListener(this);
        mReceiver = new HomeTimeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WAIT_SPIN);
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app, such as the alarm
        // scheduled above.
        ContextCompat.registerReceiver(getContext(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return view;
    }

    private class HomeTimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the broadcast while paused or under familyCtrl; onResume rechecks the icon
            // anyway.
            if (!familyCtrl && visible) {
                checkIconState(false);
            }
        }
    }

    public void showAllFragment() {
        mViewPager.setCurrentItem(1, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // Passing true replays the spin animation on every resume while a video is ready.
        if (!familyCtrl) checkIconState(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetToolBar();
            }
        }, 1000);
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    @Override
    public void setToolbarInfo() {
        setHasOptionsMenu(true);
        mToolbar.setTitle(R.string.home_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears first so re-creating the menu does not stack duplicate items.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        // Kept for checkIconState; the tint here uses the cached spinEnable and never animates.
        spinItem = menu.findItem(R.id.menu_lucky_spin);
        if (familyCtrl) {
            spinItem.setVisible(false);
        } else {
            if (spinEnable) {
                changeDrawableColor(spinItem.getIcon(), GREEN_COLOR);
            } else {
                changeDrawableColor(spinItem.getIcon(), 0xff000000);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return false;
        switch (id) {
            case R.id.menu_import:
                // 导入图片
                MobclickAgent.onEvent(getContext(), "home_import");
                // 判断是否有读写的权限
                int state = PermissionUtil.checkStoragePermission(activity);
                // The permission state decides the outcome: 0 opens AlbumActivity, 1 only sets the
                // activity's readWrite flag, and any other value shows a snackbar asking for the
                // write permission.
                switch (state) {
                    case 0:
                        activity.startActivity(AlbumActivity.class, true);
                        break;
                    case 1:
                        activity.readWrite = true;
                        break;
                    default:
                        SnackbarHelper.showPermissionSnackbar(getContext(), getActivity().findViewById(R.id.main_content), R.string.permission_write);
                        break;
                }
                return true;

            case R.id.menu_lucky_spin:
                MobclickAgent.onEvent(getContext(), "home_lucky_spin");
                activity.startActivity(TurntableActivity.class, true);
                // Replaces the default opening transition with dialog_enter and no exit animation.
                getActivity().overridePendingTransition(R.anim.dialog_enter, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdManager.INSTANCE.getLoadNotifier().removeListener(this);
        if (mReceiver != null) {
            try {
                // Unregistering throws if the receiver is not registered; the exception is ignored
                // so view teardown still completes.
                getContext().unregisterReceiver(mReceiver);
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public void onAdLoadSuccess(boolean isVideo, boolean isInterstitial, String s) {
        // Only video loads matter, since the icon tracks reward-video availability; the check is
        // posted to mHandler so it runs on that handler's looper.
        if (isVideo) {
            if (!familyCtrl && visible) mHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkIconState(false);
                }
            });
        }
    }

    @Override
    public void onAdLoadFail(boolean isVideo, boolean isInterstitial, String s) {

    }

    @Override
    public void onAdShow(boolean isVideo, boolean isInterstitial, String s) {

    }

    public void onAddCategory(int id) {
        // Appends a page only for an unseen id, so a repeated id changes nothing;
        // notifyDataSetChanged makes the pager pick up the new page.
        if (fragmentMap.get(id) == null) {
            titles.add(getCategoryName(id));
            mTabLayout.addTab(mTabLayout.newTab().setText(getCategoryName(id)));
            Fragment fragment = new CategoryFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            fragment.setArguments(bundle);
            fragments.add(fragment);
            fragmentMap.put(id, (CategoryFragment) fragment);
            adapter.notifyDataSetChanged();
        }
    }
}
