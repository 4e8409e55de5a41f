// Stand-in for the Yifan billing SDK's purchase-verification listener (obfuscated name):
// a = verification failed with a code, b = verification finished.
package com.yifants.sdk.purchase;

public interface a_2 {
    void a(int code, GooglePurchase purchase);

    void b(GooglePurchase purchase);
}
