/*
 * Tests credit purchases bridged between the page and the Play billing library. The page posts
 * JSON over the PostterraBilling channel, the activity replies by evaluating a 'postterra-billing'
 * event script, and a bought purchase is posted to a local PaymentServer before it is consumed.
 * PlayStore is a controllable store, reset and given one listed product per test, and the server
 * keeps credits per session cookie value. Purchases stay unconsumed after server or login failures
 * and are delivered again when the activity resumes or the product is bought again.
 */
package com.zalvato.postterra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StoreBillingTest extends AppTest {
    private static final String CREDITS = "com.zalvato.postterra.credits";
    private static final String ACCOUNT = "0123abcd-4567-89ef-0123-456789abcdef";
    private PaymentServer server;

    @Before public void launch() throws Exception {
        // PlayStore keeps static state, so it is reset first; only credits100 is listed, with the
        // price string the page receives.
        PlayStore.reset();
        PlayStore.list(CREDITS + "100", "99 ₽");
        start();
        // The server takes the host the app reads from R.string.server_host, so the app's requests
        // reach it.
        server = new PaymentServer(activity.getString(R.string.server_host));
        // The server identifies the account by this session cookie; credits("abc") reads its
        // balance.
        CookieManager.getInstance().setCookie(SITE, "session=abc");
    }

    @After public void stopServer() {
        // Stops whichever server the test started last, including one a test created after
        // stopping the first.
        server.stop();
    }

    private void page(JSONObject message) {
        SupportLibReflectionUtil.post(web, "PostterraBilling", SITE, true, message.toString());
        // Idling runs the main-thread work that replies to the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void buy(String productId, String account) throws Exception {
        page(new JSONObject().put("type", "purchase").put("productId", productId)
                .put("accountToken", account));
    }

    /** The last postterra-billing event that the page was sent, or null. */
    private JSONObject event() throws Exception {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        if (script == null || !script.contains("'postterra-billing'")) return null;
        // Cuts the detail object out of the script: 8 is the length of '{detail:', and the last
        // three characters close the call.
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8,
                script.length() - 3));
    }

    private JSONObject await(String status) throws Exception {
        await(() -> {
            try {
                // A failure to parse a partly written event counts as not done yet.
                return event() != null && status.equals(event().optString("status"));
            } catch (Exception e) {
                return false;
            }
        });
        return event();
    }

    @Test public void creditProductsReachThePage() throws Exception {
        page(new JSONObject().put("type", "products")
                .put("productIds", new JSONArray().put(CREDITS + "100").put(CREDITS + "500")));
        JSONObject event = event();
        assertEquals("products", event.getString("type"));
        JSONArray products = event.getJSONArray("products");
        // Only listed products come back; credits500 is unknown to the store.
        assertEquals(1, products.length());
        assertEquals(CREDITS + "100", products.getJSONObject(0).getString("productId"));
        assertEquals("99 ₽", products.getJSONObject(0).getString("price"));
    }

    @Test public void boughtCreditsArePostedThenConsumed() throws Exception {
        buy(CREDITS + "100", ACCOUNT);
        assertTrue(PlayStore.buy(false).getOriginalJson().contains(ACCOUNT));
        JSONObject event = await("success");
        assertEquals(CREDITS + "100", event.getString("productId"));
        assertEquals(100, event.getInt("credits"));
        // credits100 grants 100 credits, seen both in the event and on the server.
        assertEquals(100, server.credits("abc"));
        // Consumption happens after the server accepts the purchase and runs in the background,
        // hence the wait.
        await(() -> PlayStore.owned().isEmpty());
        assertTrue(PlayStore.owned().isEmpty());
    }

    @Test public void unconsumedPurchasesAreRestoredOnResume() throws Exception {
        server.stop();
        buy(CREDITS + "100", "not-a-token");
        // A token that is not in UUID form is sent as an empty account id.
        assertTrue(PlayStore.buy(false).getOriginalJson().contains("\"obfuscatedAccountId\":\"\""));
        JSONObject event = await("error");
        assertEquals("Нет связи с сервером Postterra. Кредиты придут, когда связь появится.",
                event.getString("message"));
        // While the server is unreachable, the purchase stays owned and unconsumed.
        assertEquals(1, PlayStore.owned().size());
        server = new PaymentServer(activity.getString(R.string.server_host));
        // Resuming looks up owned purchases and posts them to the new server.
        app.pause().resume();
        assertEquals(100, await("success").getInt("credits"));
        await(() -> PlayStore.owned().isEmpty());
        assertTrue(PlayStore.owned().isEmpty());
    }

    @Test public void productIdsAreFilteredAndEventsStayOnTheSite() throws Exception {
        JSONArray ids = new JSONArray().put("com.other.credits100");
        // With 21 ids, one foreign and nineteen with the prefix before credits100, not even the
        // listed product is returned.
        for (int i = 0; i < 19; i++) ids.put(CREDITS + "0");
        page(new JSONObject().put("type", "products").put("productIds", ids.put(CREDITS + "100")));
        assertEquals(0, event().getJSONArray("products").length());
        // An empty script becomes the last one evaluated, so event() is null unless a new event
        // follows.
        web.evaluateJavascript("", null);
        page(new JSONObject().put("type", "products")
                .put("productIds", new JSONArray().put("com.other.credits100")));
        // A request with only foreign ids gets no event at all.
        assertNull(event());
        web.loadUrl("https://elsewhere.example/");
        page(new JSONObject().put("type", "products")
                .put("productIds", new JSONArray().put(CREDITS + "100")));
        // Once the WebView is off SITE, billing messages get no reply.
        assertNull(event());
    }

    @Test public void setupFailureIsReportedOnlyForAWaitingPurchase() throws Exception {
        // The failed setup applies to the fresh activity that start() builds: a product query goes
        // unanswered, while a purchase reports that the store is unavailable.
        PlayStore.setup(BillingResponseCode.BILLING_UNAVAILABLE);
        start();
        page(new JSONObject().put("type", "products")
                .put("productIds", new JSONArray().put(CREDITS + "100")));
        assertNull(event());
        buy(CREDITS + "100", ACCOUNT);
        assertEquals("Google Play недоступен на этом устройстве", event().getString("message"));
    }

    @Test public void flowAnswersReachThePage() throws Exception {
        buy(CREDITS + "100", ACCOUNT);
        // USER_CANCELED from the flow becomes status 'cancelled'.
        PlayStore.answer(BillingResponseCode.USER_CANCELED);
        assertEquals("cancelled", await("cancelled").getString("status"));
        buy(CREDITS + "100", ACCOUNT);
        // A pending purchase is reported as pending and nothing is owned yet.
        PlayStore.buy(true);
        assertEquals(CREDITS + "100", await("pending").getString("productId"));
        assertTrue(PlayStore.owned().isEmpty());
        // credits900 is not listed, so the purchase fails with the not-available message.
        buy(CREDITS + "900", ACCOUNT);
        assertEquals("Пакет пока недоступен в Google Play", event().getString("message"));
    }

    @Test public void serverRefusalKeepsThePurchaseUntilAlreadyOwnedRestoresIt() throws Exception {
        // Without the session cookie the server refuses the purchase, which stays owned.
        CookieManager.getInstance().removeAllCookies(null);
        buy(CREDITS + "100", ACCOUNT);
        PlayStore.buy(false);
        assertEquals("Войдите в Postterra, чтобы получить кредиты",
                await("error").getString("message"));
        assertEquals(1, PlayStore.owned().size());
        CookieManager.getInstance().setCookie(SITE, "session=abc");
        // With the cookie back and the product still owned, buying again delivers the kept
        // purchase with no new store flow.
        buy(CREDITS + "100", ACCOUNT);
        assertEquals(100, await("success").getInt("credits"));
        await(() -> PlayStore.owned().isEmpty());
        assertEquals(100, server.credits("abc"));
        assertTrue(PlayStore.owned().isEmpty());
    }
}
