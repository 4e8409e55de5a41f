/*
 * Runs every subclass screen through one fixed onCreate sequence and records whether the screen is
 * in the foreground. Subclasses must return a layout id. They may also override the empty hooks
 * and the three toolbar switches, which all default to off.
 */
package com.evnelia.app.cross.stitch.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.base.AdLifecycleActivity;

/**
 * Template of the app's screens: onBeforeSetContentLayout, the layout, the toolbar (when
 * hasToolBar), then initView and initData.
 */
public abstract class BaseActivity extends AdLifecycleActivity {
    protected Toolbar mToolbar;
    private boolean visible;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBeforeSetContentLayout();
        setContentView(getLayoutId());
        if (hasToolBar()) {
            // This is looked up only when hasToolBar is true, so a layout used with it must
            // contain R.id.tool_bar; otherwise mToolbar stays null.
            mToolbar = findViewById(R.id.tool_bar);
            setToolbarInfo();
            setSupportActionBar(mToolbar);
            // The navigation button leaves the screen as back does.
            if (isBackIcon() || isCloseIcon()) {
                // getSupportActionBar returns the toolbar set on the line above, which is why this
                // call has to come after setSupportActionBar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (isCloseIcon()) {
                    // When both switches are true, the close icon replaces the up arrow, because
                    // this runs after the arrow is enabled.
                    mToolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
                }
                mToolbar.setNavigationOnClickListener(v -> onBackPressed());
            }
        }
        // initView runs before initData so that data loading can fill views that are already
        // found.
        initView();
        initData();
    }

    public abstract int getLayoutId();

    public void onBeforeSetContentLayout() {
    }

    public void setToolbarInfo() {
    }

    public void initView() {
    }

    public void initData() {
    }

    protected boolean hasToolBar() {
        return false;
    }

    protected boolean isBackIcon() {
        return false;
    }

    protected boolean isCloseIcon() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    /**
     * True while the screen is in the foreground, between onResume and onPause.
     */
    public boolean isVisible() {
        return visible;
    }
}
