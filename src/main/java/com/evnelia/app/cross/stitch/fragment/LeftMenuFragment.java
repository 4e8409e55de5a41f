/*
 * Drives the side drawer: binds its items, forwards navigation choices to a FragmentChangeListener
 * and opens screens, dialogs or feedback for the rest. initData must run first, as it wires every
 * click, marks the home item selected and records the colors onSelectedMenu uses. The page indices
 * passed to the listener (0 home, 1 my work, 2 gallery, 3 purchased) match the ones
 * selectedFragment takes to move the highlight. In debug builds several items instead show ads or
 * grant coins.
 */
package com.evnelia.app.cross.stitch.fragment;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.PolicyActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.activity.TermsActivity;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.config.SignConfig;
import com.evnelia.app.cross.stitch.dialog.BannerDialog;
import com.evnelia.app.cross.stitch.dialog.DailyInterruptionDialog;
import com.evnelia.app.cross.stitch.dialog.DailyRewardDialog;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.GainLocation;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.util.DisplayUtils;
import com.evnelia.app.cross.stitch.util.FormatUtil;
import com.ixtafen.abstractadlib.AdManager;
import com.ixtafen.policy.EwPolicySDK;
import com.ixtafen.util.DateUtils;
import com.ixtafen.util.DebugConfig;
import com.ixtafen.util.FeedbackUtil;
import com.umeng.analytics.MobclickAgent;

public class LeftMenuFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LeftMenuFragment";
    /**
     * Must be set through setListener before any of the four navigation items is clicked, since
     * onClick calls it without a null check.
     */
    private FragmentChangeListener mListener;
    /**
     * Currently highlighted item; it starts as homeView in initData and is null before then.
     */
    private TextView selectedMenuItem;
    private TextView coinsText;

    private TextView homeView;
    private TextView galleryView;
    private TextView purchasedView;
    private TextView myWorkView;
    private TextView tipsView;

    @Override
    public void initData(View view) {
        homeView = view.findViewById(R.id.menu_home);
        galleryView = view.findViewById(R.id.menu_gallery);
        purchasedView = view.findViewById(R.id.menu_purchased);
        myWorkView = view.findViewById(R.id.menu_my_work);
        tipsView = view.findViewById(R.id.menu_tips);
        coinsText = view.findViewById(R.id.coins);

        homeView.setOnClickListener(this);
        galleryView.setOnClickListener(this);
        purchasedView.setOnClickListener(this);
        myWorkView.setOnClickListener(this);
        tipsView.setOnClickListener(this);

        view.findViewById(R.id.menu_lucky_spin).setVisibility(View.VISIBLE);
        view.findViewById(R.id.menu_daily).setVisibility(View.VISIBLE);
        // The tips item is hidden when the video tutorial setting is on.
        if (AppSettings.INSTANCE.getVideoTutorial().getValue()) {
            view.findViewById(R.id.menu_tips).setVisibility(View.GONE);
        }

        // Pushes the header down by half the status bar height. If the header has no layout
        // params, new ones with match-parent width and wrap-content height are created; the cast
        // assumes the header sits in a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.findViewById(R.id.header_content).getLayoutParams();
        if (params == null) {
            params =
                    new FrameLayout.LayoutParams(-1, -2);
            params.topMargin = DisplayUtils.getStatusBarHeight(getContext()) / 2;
            view.findViewById(R.id.header_content).setLayoutParams(params);
        } else {
            ((FrameLayout.LayoutParams) view.findViewById(R.id.header_content).getLayoutParams()).topMargin = DisplayUtils.getStatusBarHeight(getContext()) / 2;
        }
        view.findViewById(R.id.menu_feedback).setOnClickListener(this);
        view.findViewById(R.id.menu_rate).setOnClickListener(this);
        view.findViewById(R.id.menu_lucky_spin).setOnClickListener(this);
        view.findViewById(R.id.add_coins).setOnClickListener(this);
        view.findViewById(R.id.menu_add).setOnClickListener(this);
        view.findViewById(R.id.menu_daily).setOnClickListener(this);
        view.findViewById(R.id.menu_policy).setOnClickListener(this);
        view.findViewById(R.id.menu_terms).setOnClickListener(this);

        // Colors for hand tinting below API 23, read by onSelectedMenu.
        selectedColor = getResources().getColor(R.color.primaryColor);
        unselectedColor = getResources().getColor(R.color.black);
        selectedMenuItem = homeView;
        selectedMenuItem.setSelected(true);
        // Below API 23 the item's left compound drawable is tinted by hand; later versions change
        // only the selected state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            selectedMenuItem.getCompoundDrawables()[0].setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        // The coin-granting item is shown only in debug builds.
        if (DebugConfig.isDebug()) {
            view.findViewById(R.id.menu_add).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View initView() {
        return mInflater.inflate(R.layout.fragment_left_menu, null);
    }

    private int selectedColor;
    private int unselectedColor;
    /**
     * Moves the highlight from the previous item to view, re-tinting both left drawables below API
     * 23, then records view as the selected item.
     */
    private void onSelectedMenu(TextView view) {
        selectedMenuItem.setSelected(false);
        view.setSelected(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            selectedMenuItem.getCompoundDrawables()[0].setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
            view.getCompoundDrawables()[0].setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        selectedMenuItem = view;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        switch (v.getId()) {
            case R.id.menu_home:
                MobclickAgent.onEvent(getContext(), "menu_home");
                // Navigation items pass their page index and no bundle to the listener and, unlike
                // the other items, do not close the drawer here.
                mListener.onChangeToFragment(0, null);
                break;
            case R.id.menu_gallery:
                MobclickAgent.onEvent(getContext(), "menu_gallery");
                mListener.onChangeToFragment(2, null);
                break;
            case R.id.menu_my_work:
                MobclickAgent.onEvent(getContext(), "menu_my_works");
                mListener.onChangeToFragment(1, null);
                break;
            case R.id.menu_purchased:
                MobclickAgent.onEvent(getContext(), "menu_purchased");
                mListener.onChangeToFragment(3, null);
                break;
            case R.id.menu_terms:
                // In debug builds terms shows a reward video and policy shows an interstitial
                // instead of opening their screens.
                if (DebugConfig.isDebug()) {
                    AdManager.INSTANCE.showVideo(activity);
                    break;
                }
                MobclickAgent.onEvent(getContext(), "menu_term");
                activity.startActivity(TermsActivity.class, true);
                activity.closeDrawer();
                break;
            case R.id.menu_policy:
                if (DebugConfig.isDebug()) {
                    AdManager.INSTANCE.showInterstitial(activity, false);
                    break;
                }
                MobclickAgent.onEvent(getContext(), "menu_policy");
                activity.startActivity(PolicyActivity.class, true);
                activity.closeDrawer();
                break;
            case R.id.menu_tips:
                MobclickAgent.onEvent(getContext(), "menu_tutorial");
                activity.addSendFlag(64, false);
                activity.startActivity(StitchActivity.class, true);
                activity.closeDrawer();
                break;
            case R.id.menu_feedback:
                // Feedback does nothing in debug builds.
                if (DebugConfig.isDebug()) break;
                MobclickAgent.onEvent(getContext(), "menu_feedback");
                FeedbackUtil.sendFeedback(activity, R.string.feedback_email, R.string.app_name, DebugConfig.feedbackExtra);
                activity.closeDrawer();
                break;
            case R.id.menu_rate:
                MobclickAgent.onEvent(getContext(), "menu_rate");
                BannerDialog rateDialog = new BannerDialog(getContext());
                rateDialog.setDialogType(487);
                rateDialog.setListener(activity);
                rateDialog.show();
                activity.closeDrawer();
                break;
            case R.id.menu_lucky_spin:
                MobclickAgent.onEvent(getContext(), "menu_lucky_spin");
                activity.startActivity(TurntableActivity.class, true);
                getActivity().overridePendingTransition(R.anim.dialog_enter, 0);
                activity.closeDrawer();
                break;
            // The add-coins button opens the same TurntableActivity, with the same transition, as
            // the spin item.
            case R.id.add_coins:
                MobclickAgent.onEvent(getContext(), "menu_add_coins");
                activity.startActivity(TurntableActivity.class, true);
                getActivity().overridePendingTransition(R.anim.dialog_enter, 0);
                activity.closeDrawer();
                break;
            case R.id.menu_add:
                // Debug-only item: grants 1000 coins at once and refreshes the counter.
                Item.COIN.gain(GainLocation.SHARE, 1000);
                onUpdateCoins();
                break;
            case R.id.menu_daily:
                // interrupt is true when more than one day has passed since the last sign date:
                // last sign on day 100 gives true on day 102 and false on day 101. The
                // interruption dialog also needs more than one sign so far and the setting
                // enabled; otherwise the normal reward dialog opens.
                boolean interrupt = DateUtils.toDays(EwPolicySDK.getCurrentTime()) - SignConfig.INSTANCE.getSignDate().getValue() > 1;
                if (interrupt && SignConfig.INSTANCE.getSignTimes().getValue() > 1 && AppSettings.INSTANCE.isDailyInterruption()) {
                    DailyInterruptionDialog interruptionDialog = new DailyInterruptionDialog(activity);
                    interruptionDialog.setListener((MainActivity) getActivity());
                    interruptionDialog.show();
                } else {
                    DailyRewardDialog rewardDialog = new DailyRewardDialog(activity);
                    rewardDialog.setListener((MainActivity) getActivity());
                    rewardDialog.show();
                }
                MobclickAgent.onEvent(getContext(), "menu_daily");
                ((MainActivity) getActivity()).closeDrawer();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the counter every time the fragment resumes, so coins gained or spent
        // elsewhere show up.
        onUpdateCoins();
    }

    public void onUpdateCoins() {
        // Reads the current coin count and shows it with thousands formatting.
        coinsText.setText(FormatUtil.formatThousands(Item.COIN.count()));
    }

    /**
     * Highlights the item for a page index using the same mapping as onClick; unknown indices are
     * ignored, and nothing happens before initData has run.
     */
    public void selectedFragment(int index) {
        if (selectedMenuItem == null) return;
        switch (index) {
            case 0:
                onSelectedMenu(homeView);
                break;
            case 1:
                onSelectedMenu(myWorkView);
                break;
            case 2:
                onSelectedMenu(galleryView);
                break;
            case 3:
                onSelectedMenu(purchasedView);
                break;
        }
    }

    /**
     * Implemented by the host to switch the main content; every call from this class passes a null
     * bundle.
     */
    public interface FragmentChangeListener {
        void onChangeToFragment(int id, Bundle bundle);
    }

    public void setListener(FragmentChangeListener listener) {
        mListener = listener;
    }
}
