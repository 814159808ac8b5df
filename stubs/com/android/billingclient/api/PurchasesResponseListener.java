// Stand-in for Google Play Billing's PurchasesResponseListener (not served here): told the purchases the store holds.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
