/*
 * Stand-in for Google Play Billing: the Play store's state behind the BillingClient stand-in
 * (listed products, owned purchases, the open purchase sheet). It starts empty and so answers
 * unpaid: nothing is listed or bought unless a test's own call below sets it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    static final Map<String, ProductDetails> listed = new LinkedHashMap<>();
    /** Owned, unconsumed purchases by purchase token. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static int setupCode = BillingClient.BillingResponseCode.OK;
    static BillingClient flow;
    static String flowProduct;
    static String flowAccount;
    private static int orders;

    private PlayStore() {
    }

    public static void reset() {
        listed.clear();
        owned.clear();
        setupCode = BillingClient.BillingResponseCode.OK;
        flow = null;
    }

    public static void list(String productId, String formattedPrice) {
        listed.put(productId, new ProductDetails(productId, formattedPrice));
    }

    /** The answer that later connections get from setup. */
    public static void setup(int responseCode) {
        setupCode = responseCode;
    }

    /** The user pays in the open sheet; a pending payment is owned only once it completes. */
    public static Purchase buy(boolean pending) throws JSONException {
        int order = ++orders;
        // The signature is left empty, whereas each purchase Play sends is signed with the app's
        // license key.
        Purchase purchase = new Purchase(new JSONObject()
                .put("orderId", "GPA.0000-" + order)
                .put("packageName", "com.zalvato.postterra")
                .put("productId", flowProduct)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", pending ? 4 : 0)
                .put("purchaseToken", "token-" + order + "-" + flowProduct)
                .put("obfuscatedAccountId", flowAccount == null ? "" : flowAccount)
                .put("quantity", 1).toString(), "");
        // A pending purchase never enters owned, so queryPurchasesAsync leaves it out, while
        // Play's query returns pending purchases with state PENDING.
        if (!pending) {
            owned.put(purchase.getPurchaseToken(), purchase);
        }
        close(BillingClient.BillingResponseCode.OK, Collections.singletonList(purchase));
        return purchase;
    }

    /** The sheet closes without a purchase, e.g. USER_CANCELED. */
    public static void answer(int responseCode) {
        close(responseCode, null);
    }

    public static List<Purchase> owned() {
        return new ArrayList<>(owned.values());
    }

    private static void close(int responseCode, List<Purchase> purchases) {
        BillingClient client = flow;
        flow = null;
        client.update(responseCode, purchases);
    }
}
