// Publisher helper (policy library): answer of the privacy-policy consent dialog.
package com.ixtafen.policy.listener;

public interface PolicyResultListener {
    void onRefuse();

    void onAccept();
}
