// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (not served here): told how acknowledging a purchase went.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
