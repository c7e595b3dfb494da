// Stand-in for Google Play Billing 3.x (not served here): receives BillingClient.querySkuDetailsAsync's answer.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
