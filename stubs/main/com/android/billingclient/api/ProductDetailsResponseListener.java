/* Stand-in for Google Play Billing (com.android.billingclient:billing 8.x), which needs Play's billing service; see PlayStore. */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult found);
}
