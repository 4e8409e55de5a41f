/*
 * Hosts, in a single container, either the fragment at FragmentFactory index 5 or the one at index
 * 6, chosen by whether flag 65536 was received. gotoTurntable switches from index 5 to the tab-6
 * TurntableFragment; it creates the fragment with an optional pid argument the first time and
 * shows it afterwards. Back presses go first to any BaseFragment that claims them. Otherwise, an
 * activity opened with the flag finishes and opens ShareActivity, and one opened without it takes
 * the default back action.
 */
package com.evnelia.app.cross.stitch.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.fragment.BaseFragment;
import com.evnelia.app.cross.stitch.fragment.TurntableFragment;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;

import java.util.List;

public class TurntableActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Remembers whether flag 65536 came in, so that back navigation leads to ShareActivity.
     */
    boolean finishIn = false;

    @Override
    public void initData() {
        int navIndex;
        // The assignment inside the condition stores the flag in finishIn: flag present gives
        // index 5, flag absent gives index 6. The fragment is tagged with its tab name so later
        // lookups can find it.
        if (finishIn = receivedFlag(65536)) {
            navIndex = 5;
        } else {
            navIndex = 6;
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment, FragmentFactory.createFragment(navIndex),
                        FragmentFactory.tabNames[navIndex])
                .commitAllowingStateLoss();
    }

    public void gotoTurntable() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Both fragments are found by their tab-name tag. The first is hidden rather than removed,
        // so it stays in the fragment manager.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[5]);

        Fragment nextFragment = getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[6]);
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        if (nextFragment == null) {
            nextFragment = new TurntableFragment();
            // The pid extra is passed on only when present, and only when the fragment is first
            // created; an existing fragment keeps its original arguments.
            Long pid = receivedLong("pid");
            if(pid != null) {
                Bundle bundle = new Bundle();
                bundle.putLong("pid", pid);
                nextFragment.setArguments(bundle);
            }
            ft.add(R.id.fragment, nextFragment, FragmentFactory.tabNames[6]);
        } else {
            ft.show(nextFragment);
        }

        ft.commitAllowingStateLoss();
    }

    @Override
    protected boolean hasToolBar() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_turntable;
    }

    @Override
    public void initView() {
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
    }

    @Override
    protected void handleActivityReceivedParam() {
        // Flag 32768 asks the tab-6 fragment to refresh its coins. The fragment must already be
        // added, since a null lookup would make this call fail.
        if (receivedFlag(32768)) {
            ((TurntableFragment)getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[6])).updateCoins();
        }
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The first BaseFragment that returns true consumes the press, and the rest are not asked.
        if (fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    if (((BaseFragment) fragment).onBackPressed()) {
                        return;
                    }
                }
            }
        }

        if (finishIn) {
            justFinish();
            startSingleActivity(ShareActivity.class, true);
        } else {
            super.onBackPressed();
        }
    }
}
