// Stand-in for Google Play Billing's PurchasesUpdatedListener (not served here): told of purchases made or failed in a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
