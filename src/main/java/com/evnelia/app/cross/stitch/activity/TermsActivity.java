/*
 * Shows the policy text built by EwPolicySDK, type 2 for the mainland China account, as HTML in a
 * WebView under a toolbar with the terms title and a back icon. When the activity's window
 * detaches, destroy_2 tears the WebView down.
 */
package com.evnelia.app.cross.stitch.activity;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.ixtafen.policy.EwPolicySDK;

public class TermsActivity extends BaseActivity {

    @Override
    public void initData() {
        WebView webView = findViewById(R.id.web_view);

        String theData = EwPolicySDK.contentBuilder(this)
                .setPolicyType(2)
                .setAccount(EwPolicySDK.PolicyAccount.MAINLAND_CHINA)
                .build();
        // With a null base URL, the page's location is about:blank.
        webView.loadDataWithBaseURL(null, theData, "text/html", "UTF-8", null);
    }

    @Override
    public void setToolbarInfo() {
        mToolbar.setTitle(R.string.menu_terms);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    @Override
    protected boolean isBackIcon() {
        return true;
    }

    /**
     * Removes the WebView from its parent before stopping, clearing and destroying it. An
     * exception from destroy is printed instead of being thrown out of onDetachedFromWindow.
     */
    private void destroy_2() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            ViewParent viewParent = webView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(webView);
            }

            webView.stopLoading();

            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();

            try {
                webView.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroy_2();
    }
}
