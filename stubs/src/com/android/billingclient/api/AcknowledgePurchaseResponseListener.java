// Stand-in for Google Play Billing 3.x (not served here): receives BillingClient.acknowledgePurchase's answer.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
