/*
 * Connects a WebView page to Google Play Billing for one-time in-app products. The page posts JSON
 * string messages that request product prices or a purchase. Each request waits on a single shared
 * Play connection, and the answer goes back to the page as a DOM CustomEvent. A completed purchase
 * is posted with the page's cookies to the site's server on one background thread, and it is
 * consumed only when the server replies ok. Billing and network callbacks post to the main looper
 * before they touch the product cache, the in-flight token set, the waiting queue or the flags.
 */
package com.zalvato.postterra;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Google Play Billing into the Postterra web app through a web message listener. A purchase is
 * consumed only after the server has accepted it.
 */
final class StoreBilling implements PurchasesUpdatedListener {
    /**
     * Matches only lowercase hex in hyphenated 8-4-4-4-12 groups, checked with matches() over the
     * whole string. A token that fails the match drops the account id but still lets the purchase
     * go ahead.
     */
    private static final Pattern ACCOUNT_TOKEN = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * This is a plain prefix test, so any id that begins with these characters is accepted, both
     * from page requests and from owned purchases.
     */
    private static final String PRODUCT_PREFIX = "com.zalvato.postterra.credits";
    /**
     * User-facing text for three cases: the server can't be reached, the reply can't be parsed, or
     * the server sends no error text.
     */
    private static final String OFFLINE = "Нет связи с сервером Postterra. Кредиты придут, когда связь появится.";

    private final Activity activity;
    private final WebView web;
    private final String origin;
    private final BillingClient client;
    /**
     * Billing callbacks and network results are posted here so that the shared fields below are
     * changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread sends purchases to the server one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Product details accumulate here and are never removed, so later product listings still
     * include earlier results.
     */
    private final Map<String, ProductDetails> details = new HashMap<>();
    /**
     * Holds purchase tokens that are being sent or consumed; a token already in this set is not
     * submitted again.
     */
    private final Set<String> inFlight = new HashSet<>();
    /**
     * Actions queued while the connection is being set up; they run only if setup succeeds.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * Stops a second startConnection call while one is still pending.
     */
    private boolean connecting;
    /**
     * Set by a purchase request so that a failed connection setup can report an error to the page;
     * cleared once the purchase flow is attempted or a result arrives.
     */
    private boolean purchaseAsked;

    StoreBilling(Activity activity, WebView web, String host) {
        this.activity = activity;
        this.web = web;
        // The host argument is a bare authority. The https URL built from it is used for the
        // message allowlist, the cookie lookup, the request URL and the check in emit().
        this.origin = "https://" + host;
        // Because pending one-time purchases are enabled, purchases can arrive in the PENDING
        // state; handle reports them but does not send them to the server.
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // Without listener support no channel to the page is registered, but restore and events
        // emitted from it still work.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The allowlist means the listener receives messages only from pages on this one
            // origin.
            WebViewCompat.addWebMessageListener(web, "PostterraBilling", Collections.singleton(this.origin),
                    this::onWebMessage);
        }
    }

    /**
     * Re-delivers owned, unconsumed in-app purchases through handle with userAction false, so
     * failures stay silent while a success still emits an event. A non-OK query result is dropped.
     */
    void restore() {
        whenReady(() -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> main.post(() -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }
                    for (Purchase purchase : purchases) {
                        handle(purchase, false);
                    }
                })));
    }

    /**
     * Shutting down the executor lets sends that are already queued finish, but it accepts no new
     * ones.
     */
    void close() {
        network.shutdown();
        client.endConnection();
    }

    /**
     * Runs the action at once when the client is ready; otherwise queues it and starts at most one
     * connection. For example, two product requests that arrive before setup are both queued, only
     * one startConnection is made, and both run in order on OK.
     */
    private void whenReady(Runnable action) {
        if (client.isReady()) {
            action.run();
            return;
        }
        waiting.add(action);
        if (connecting) {
            return;
        }
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                main.post(() -> {
                    connecting = false;
                    // The list is copied and cleared before anything runs, so an action that
                    // queues more work does not change the list being iterated.
                    List<Runnable> actions = new ArrayList<>(waiting);
                    waiting.clear();
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Runnable pending : actions) {
                            pending.run();
                        }
                    } else if (purchaseAsked) {
                        purchaseAsked = false;
                        emitPurchase("error", null, 0, describe(result));
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag lets the next whenReady start a fresh connection.
                main.post(() -> connecting = false);
            }
        });
    }

    /**
     * Accepts only string messages from the main frame; parsing and all state changes are posted
     * to the main thread.
     */
    private void onWebMessage(WebView view, WebMessageCompat message, Uri source, boolean mainFrame, JavaScriptReplyProxy reply) {
        if (!mainFrame || message.getType() != WebMessageCompat.TYPE_STRING || message.getData() == null) {
            return;
        }
        String payload = message.getData();
        main.post(() -> {
            try {
                JSONObject request = new JSONObject(payload);
                if ("products".equals(request.optString("type"))) {
                    List<String> productIds = new ArrayList<>();
                    JSONArray ids = request.optJSONArray("productIds");
                    // Reads at most 20 ids and skips any without the prefix; for example, with 25
                    // ids sent only the first 20 are considered.
                    for (int i = 0; ids != null && i < ids.length() && i < 20; i++) {
                        String productId = ids.optString(i);
                        if (productId.startsWith(PRODUCT_PREFIX)) {
                            productIds.add(productId);
                        }
                    }
                    // If no id passes, nothing is sent back to the page.
                    if (!productIds.isEmpty()) {
                        whenReady(() -> queryProducts(productIds, this::emitProducts));
                    }
                } else if ("purchase".equals(request.optString("type"))) {
                    String productId = request.optString("productId");
                    String accountToken = request.optString("accountToken");
                    // An id without the prefix is dropped with no event.
                    if (!productId.startsWith(PRODUCT_PREFIX)) {
                        return;
                    }
                    purchaseAsked = true;
                    String account = ACCOUNT_TOKEN.matcher(accountToken).matches() ? accountToken : null;
                    whenReady(() -> purchase(productId, account));
                }
            } catch (JSONException ignored) {
                // Malformed messages are ignored.
            }
        });
    }

    /**
     * Builds an INAPP query for the ids and merges the results into the cache only on OK. done
     * runs whatever the result, so the caller always continues; emitProducts then sends whatever
     * is already cached, which may be an empty list.
     */
    private void queryProducts(List<String> productIds, Runnable done) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, found) -> main.post(() -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails detail : found.getProductDetailsList()) {
                            details.put(detail.getProductId(), detail);
                        }
                    }
                    done.run();
                }));
    }

    private void emitProducts() {
        try {
            JSONArray products = new JSONArray();
            // Lists every cached product, not only the ones in the current request.
            for (ProductDetails detail : details.values()) {
                ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
                // Products without a one-time offer have no price to show and are left out.
                if (offer == null) {
                    continue;
                }
                products.put(new JSONObject()
                        .put("productId", detail.getProductId())
                        .put("price", offer.getFormattedPrice()));
            }
            emit(new JSONObject().put("type", "products").put("products", products));
        } catch (JSONException ignored) {
            // Nothing is sent if the event cannot be built.
        }
    }

    /**
     * If the details are not cached, it queries once and retries only when the product is then
     * cached, so the retry cannot loop. The outcome of a successful launch arrives later in
     * onPurchasesUpdated.
     */
    private void purchase(String productId, String accountToken) {
        purchaseAsked = false;
        ProductDetails detail = details.get(productId);
        if (detail == null) {
            queryProducts(Collections.singletonList(productId), () -> {
                if (details.containsKey(productId)) {
                    purchase(productId, accountToken);
                } else {
                    emitPurchase("error", productId, 0, "Пакет пока недоступен в Google Play");
                }
            });
            return;
        }
        BillingFlowParams.Builder flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(detail).build()));
        if (accountToken != null) {
            flow.setObfuscatedAccountId(accountToken);
        }
        BillingResult result = client.launchBillingFlow(activity, flow.build());
        // Only a failure to launch is reported here.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            emitPurchase("error", productId, 0, describe(result));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        main.post(() -> {
            purchaseAsked = false;
            int code = result.getResponseCode();
            // A purchase made through the flow goes to handle with userAction true, so both
            // pending and error results reach the page.
            if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handle(purchase, true);
                }
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                emitPurchase("cancelled", null, 0, null);
            } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                emitPurchase("pending", null, 0, null);
                restore();
            } else {
                emitPurchase("error", null, 0, describe(result));
            }
        });
    }

    /**
     * Purchases holding more than one product, or one without the prefix, are ignored.
     */
    private static boolean ours(Purchase purchase) {
        List<String> products = purchase.getProducts();
        return products.size() == 1 && products.get(0).startsWith(PRODUCT_PREFIX);
    }

    private void handle(Purchase purchase, boolean userAction) {
        if (!ours(purchase)) {
            return;
        }
        String productId = purchase.getProducts().get(0);
        // A pending purchase is reported only when the user just acted; a restore passes over it
        // silently.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (userAction) {
                emitPurchase("pending", productId, 0, null);
            }
            return;
        }
        // Purchases in any other non-purchased state are ignored.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        String purchaseToken = purchase.getPurchaseToken();
        // add returns false for a token already in the set, so restore and onPurchasesUpdated
        // cannot both submit the same purchase.
        if (!inFlight.add(purchaseToken)) {
            return;
        }
        // Cookies are read on the main thread and sent as a Cookie header so the server can match
        // the purchase to the page's session.
        String cookies = CookieManager.getInstance().getCookie(origin);
        network.execute(() -> {
            Reply reply = send(productId, purchaseToken, purchase.getOriginalJson(),
                    purchase.getSignature(), cookies);
            main.post(() -> {
                // On success the token stays in the set until the consume callback fires, whatever
                // its result, so a restore that runs meanwhile does not resend it.
                if (reply.ok) {
                    // Consume only after the server has credited the purchase.
                    client.consumeAsync(
                            ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                            (ignoredResult, ignoredToken) -> main.post(() -> inFlight.remove(purchaseToken)));
                    emitPurchase("success", productId, reply.credits, null);
                } else {
                    // On failure the token is released so a later restore or purchase update can
                    // retry it; the error is shown only after a user action.
                    inFlight.remove(purchaseToken);
                    if (userAction) {
                        emitPurchase("error", productId, 0, reply.message);
                    }
                }
            });
        });
    }

    /**
     * Posts the purchase as JSON with a 15 s connect and 30 s read timeout. Redirects are not
     * followed, so any status other than 200 counts as a failure.
     */
    private Reply send(String productId, String purchaseToken, String originalJson, String signature, String cookies) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(origin + "/api/payments/google").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Origin", origin);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            byte[] body = new JSONObject()
                    .put("productId", productId)
                    .put("purchaseToken", purchaseToken)
                    .put("originalJson", originalJson)
                    .put("signature", signature)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream, which may be null; read turns null
            // into an empty string.
            String response = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // An empty body becomes an empty object, so ok reads as false.
            JSONObject answer = response.isEmpty() ? new JSONObject() : new JSONObject(response);
            // Success needs both status 200 and ok true. A missing credits value becomes 0, and
            // emitPurchase then leaves the field out.
            if (status == HttpURLConnection.HTTP_OK && answer.optBoolean("ok")) {
                return new Reply(true, answer.optInt("credits"), null);
            }
            // The server's error text is passed on as it is; an empty one falls back to OFFLINE.
            String error = answer.optString("error", "");
            return new Reply(false, 0, error.isEmpty() ? OFFLINE : error);
        } catch (IOException | JSONException error) {
            return new Reply(false, 0, OFFLINE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The size is checked after each write, so reading stops at up to 65,536 + 8,192 = 73,728
     * bytes. A cut-off JSON body then usually fails to parse and yields the offline message.
     */
    private static String read(InputStream source) throws IOException {
        if (source == null) {
            return "";
        }
        try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                if (output.size() > 65_536) {
                    break;
                }
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * Three connection-related codes share one retry message, two codes get specific text, and
     * every other code gets a generic failure message.
     */
    private static String describe(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Нет связи с Google Play, попробуйте ещё раз";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Google Play недоступен на этом устройстве";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Пакет пока недоступен в Google Play";
            default:
                return "Покупка не завершена";
        }
    }

    /**
     * productId and message are left out when null, and credits is left out when it is zero or
     * less.
     */
    private void emitPurchase(String status, String productId, int credits, String message) {
        try {
            JSONObject event = new JSONObject().put("type", "purchase").put("status", status);
            if (productId != null) {
                event.put("productId", productId);
            }
            if (credits > 0) {
                event.put("credits", credits);
            }
            if (message != null) {
                event.put("message", message);
            }
            emit(event);
        } catch (JSONException ignored) {
            // Nothing is sent if the event cannot be built.
        }
    }

    /**
     * The event is dropped unless the page currently shown is https on exactly this authority,
     * compared case-insensitively, so a page the WebView has navigated to elsewhere never receives
     * billing results.
     */
    private void emit(JSONObject event) {
        String url = web.getUrl();
        Uri current = url == null ? null : Uri.parse(url);
        if (current == null || !"https".equals(current.getScheme())
                || !origin.equalsIgnoreCase("https://" + current.getEncodedAuthority())) {
            return;
        }
        // The event's JSON text is inserted as a JavaScript object literal for the CustomEvent
        // detail.
        web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('postterra-billing',{detail:" + event + "}))", null);
    }

    /**
     * Holds the result of one server call: whether it succeeded, the credits granted, and the
     * message to show on failure.
     */
    private static final class Reply {
        final boolean ok;
        final int credits;
        final String message;

        Reply(boolean ok, int credits, String message) {
            this.ok = ok;
            this.credits = credits;
            this.message = message;
        }
    }
}
