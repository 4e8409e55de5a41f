// Stand-in for the policy library's real-name check (obfuscated name): its result listener;
// c = checked with a mode, a = refused, b = closed.
package com.ixtafen.policy.e;

import com.ixtafen.policy.EwPolicySDK;

public interface d {
    void c(EwPolicySDK.AuthMode authMode);

    void a();

    void b();
}
