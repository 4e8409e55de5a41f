// Stand-in for the policy library's real-name check (obfuscated name): the switches the app passes.
package com.ixtafen.policy.e;

public interface f {
    boolean a();

    boolean b();

    boolean c();
}
