/* Stand-in for Google Play Billing (com.android.billingclient:billing 8.x), which needs Play's billing service; see PlayStore. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Answers from PlayStore's state, on the main thread as Play does. */
public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the library uses it to bind to Play's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener state) {
        int code = PlayStore.setupCode;
        // isReady turns true at once, before the posted setup callback runs, while the library is
        // ready only after it has connected.
        ready = code == BillingResponseCode.OK;
        main.post(() -> state.onBillingSetupFinished(result(code)));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = PlayStore.listed.get(product.productId);
            if (details != null && ProductType.INAPP.equals(product.productType)) {
                found.add(details);
            }
        }
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> answer.onProductDetailsResponse(result(code),
                new QueryProductDetailsResult(ready ? found : new ArrayList<>())));
    }

    /**
     * params is ignored, so owned purchases of every type come back; the library returns only the
     * requested product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> owned = new ArrayList<>(PlayStore.owned.values());
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> answer.onQueryPurchasesResponse(result(code),
                ready ? owned : new ArrayList<>()));
    }

    /** Opens the purchase sheet, which PlayStore.buy or PlayStore.answer closes. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId = params.products.get(0).details.getProductId();
        if (!PlayStore.listed.containsKey(productId)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        for (Purchase purchase : PlayStore.owned.values()) {
            if (purchase.getProducts().contains(productId)) {
                update(BillingResponseCode.ITEM_ALREADY_OWNED, null);
                return result(BillingResponseCode.OK);
            }
        }
        PlayStore.flow = this;
        PlayStore.flowProduct = productId;
        PlayStore.flowAccount = params.obfuscatedAccountId;
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
        int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : PlayStore.owned.remove(params.purchaseToken) != null ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> answer.onConsumeResponse(result(code), params.purchaseToken));
    }

    void update(int code, List<Purchase> purchases) {
        main.post(() -> listener.onPurchasesUpdated(result(code), purchases));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * build checks nothing, while the library's build throws when no listener is set or
         * pending purchases are not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }
}
