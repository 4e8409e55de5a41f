// Stand-in for the Yifan billing SDK's purchase record. Billing answers unpaid: no purchase is ever made.
package com.yifants.sdk.purchase;

public class GooglePurchase {
}
