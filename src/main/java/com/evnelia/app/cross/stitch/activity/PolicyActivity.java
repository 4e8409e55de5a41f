/*
 * Shows the privacy policy in a WebView. initData builds the HTML with EwPolicySDK (policy type 1,
 * mainland China account) and loads it as a string. When the window detaches, the WebView is
 * removed from its parent and torn down.
 */
package com.evnelia.app.cross.stitch.activity;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.ixtafen.policy.EwPolicySDK;

public class PolicyActivity extends BaseActivity{
    @Override
    public int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    public void setToolbarInfo() {
        mToolbar.setTitle(R.string.menu_policy);
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    @Override
    protected boolean isBackIcon() {
        return true;
    }

    @Override
    public void initData() {
        WebView webView = findViewById(R.id.web_view);
        String data = EwPolicySDK.policyBuilder(this).setPolicyType(1)
                .setPolicyAccount(EwPolicySDK.PolicyAccount.MAINLAND_CHINA).build();
        // A null base URL and history URL render the string directly as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    /**
     * Returns early if the view is gone. It detaches the view from its parent before disabling
     * scripts, clearing its history and children, and destroying it; any exception from destroy is
     * printed and swallowed.
     */
    private void destroyWebView() {
        WebView webView = findViewById(R.id.web_view);
        if (webView == null) {
            return;
        }
        ViewParent parent = webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.stopLoading();
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearHistory();
        webView.clearView();
        webView.removeAllViews();
        try {
            webView.destroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroyWebView();
    }
}
