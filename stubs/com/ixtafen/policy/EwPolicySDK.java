// Publisher helper (policy library), working replacement: the privacy-policy consent dialog (accept /
// refuse), the age-rating notice, the policy and terms pages as HTML from local strings, and the
// clock. The real-name check is a sign-in service; its stand-in answers "verified".
package com.ixtafen.policy;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.ixtafen.policy.e.d;
import com.ixtafen.policy.e.f;
import com.ixtafen.policy.listener.PolicyResultListener;

public final class EwPolicySDK {
    public enum AuthMode {UnAuth, Verified}

    public enum PolicyAccount {MAINLAND_CHINA}

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long g() {
        return getCurrentTime();
    }

    public static AuthMode l() {
        return AuthMode.Verified;
    }

    public static AuthBuilder e(Context context) {
        return new AuthBuilder();
    }

    /** Play-time limit hook; a verified player has no limit, so onLimit never runs. */
    public static void a(Context context, Runnable onLimit) {
    }

    public static PolicyDialogBuilder policyDialogBuilder(Context context) {
        return new PolicyDialogBuilder(context);
    }

    public static AgeDialogBuilder ageDialogBuilder(Context context) {
        return new AgeDialogBuilder(context);
    }

    public static ContentBuilder policyBuilder(Context context) {
        return new ContentBuilder(context);
    }

    public static ContentBuilder contentBuilder(Context context) {
        return new ContentBuilder(context);
    }

    public static final class AuthBuilder {
        private d listener;

        public AuthBuilder i(f config) {
            return this;
        }

        public AuthBuilder h(d listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub settles the check at once on the calling thread with Verified, so the
         * listener's a (refused) and b (closed) are never called from here. The library's check is
         * a sign-in service instead, as the file's header says.
         */
        public void j() {
            if (listener != null) {
                listener.c(l());
            }
        }
    }

    /** Consent dialog: it can only be closed by accepting or refusing. */
    public static final class PolicyDialogBuilder {
        private final Context context;
        private PolicyResultListener listener;

        PolicyDialogBuilder(Context context) {
            this.context = context;
        }

        public PolicyDialogBuilder setStyle(int style) {
            return this;
        }

        public PolicyDialogBuilder setListener(PolicyResultListener listener) {
            this.listener = listener;
            return this;
        }

        public AlertDialog show() {
            return new AlertDialog.Builder(context)
                    .setTitle(R.string.ew_policy_title)
                    .setMessage(Html.fromHtml(context.getString(R.string.ew_policy_private_policy_msg)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ew_policy_accept, (dialog, which) -> {
                        if (listener != null) listener.onAccept();
                    })
                    .setNegativeButton(R.string.ew_policy_disagree, (dialog, which) -> {
                        if (listener != null) listener.onRefuse();
                    })
                    .show();
        }
    }

    /** Age-rating notice: "suitable for <age>+". */
    public static final class AgeDialogBuilder {
        private final Context context;
        private int age = 12;
        private DialogInterface.OnDismissListener onDismissListener;

        AgeDialogBuilder(Context context) {
            this.context = context;
        }

        public AgeDialogBuilder setAge(int age) {
            this.age = age;
            return this;
        }

        public AgeDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public AlertDialog show() {
            return new AlertDialog.Builder(context)
                    .setTitle(R.string.ew_policy_school_age_title)
                    .setMessage(context.getString(R.string.ew_policy_school_age_msg, age))
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(onDismissListener)
                    .show();
        }
    }

    /** Type 1 is the privacy policy, type 2 the terms of service. */
    public static final class ContentBuilder {
        private final Context context;
        private int type = 1;

        ContentBuilder(Context context) {
            this.context = context;
        }

        public ContentBuilder setPolicyType(int type) {
            this.type = type;
            return this;
        }

        public ContentBuilder setPolicyAccount(PolicyAccount account) {
            return this;
        }

        public ContentBuilder setAccount(PolicyAccount account) {
            return setPolicyAccount(account);
        }

        public String build() {
            String title = context.getString(type == 2 ? R.string.menu_terms : R.string.menu_policy);
            String body = context.getString(type == 2 ? R.string.ew_policy_terms_body : R.string.ew_policy_privacy_body,
                    context.getString(R.string.app_name));
            return "<html><head><meta charset=\"utf-8\"></head><body><h2>" + TextUtils.htmlEncode(title)
                    + "</h2><p>" + TextUtils.htmlEncode(body).replace("\n", "<br>") + "</p></body></html>";
        }
    }
}
