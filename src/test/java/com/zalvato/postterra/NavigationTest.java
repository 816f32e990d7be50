/*
 * Tests how the WebViewClient routes main-frame navigations. Site links stay in the WebView, OAuth
 * authorization pages that redirect to the site's own callback open in an external browser (custom
 * tabs when offered), other https links go to any app as browsable intents, and the remaining
 * schemes are dropped. browser() installs browsers in Robolectric's package manager, and
 * checkActivities(true) makes startActivity fail when nothing resolves, so the no-browser and
 * mailto cases end in toasts.
 */
package com.zalvato.postterra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTest {
    /**
     * The redirect_uri value is the percent-encoded callback URL on SITE;
     * onlyOAuthPathsWithTheExactRedirectAreAuthorization shows any other value fails to match.
     */
    private static final String CALLBACK = Uri.encode(SITE + "/api/instagram/oauth/callback");
    private static final String INSTAGRAM =
            "https://www.instagram.com/oauth/authorize?client_id=1&redirect_uri=" + CALLBACK;
    private static final String FACEBOOK =
            "https://www.facebook.com/v19.0/dialog/oauth/?client_id=1&redirect_uri=" + CALLBACK;
    private ShadowPackageManager packages;

    @Before public void launch() {
        start();
        packages = shadowOf(activity.getPackageManager());
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    private boolean tap(String url) {
        // true means the client dealt with the URL itself and the WebView does not load it.
        return client().shouldOverrideUrlLoading(web, request(url, true));
    }

    private Intent opened() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void browser(String name, boolean isDefault, boolean customTabs) {
        ComponentName component = new ComponentName(name, name + ".Browser");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(component, filter);
        if (isDefault) {
            activity.getPackageManager().addPreferredActivity(filter,
                    IntentFilter.MATCH_CATEGORY_SCHEME, null, component);
        }
        if (customTabs) {
            ComponentName service = new ComponentName(name, name + ".Tabs");
            packages.addServiceIfNotPresent(service);
            // Custom tabs support is shown by a service that answers the CustomTabsService action.
            packages.addIntentFilterForService(service,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    @Test public void instagramLoginOpensInABrowserAndOwnPagesStay() {
        browser("org.example.browser", true, false);
        assertFalse(tap(SITE + "/feed"));
        assertTrue(tap(INSTAGRAM));
        Intent intent = opened();
        assertEquals("org.example.browser", intent.getPackage());
        assertEquals(INSTAGRAM, intent.getDataString());
        // Child 1, the spinner, stays hidden because the WebView did not navigate.
        assertEquals(View.GONE, root.getChildAt(1).getVisibility());
    }

    @Test public void onlyOAuthPathsWithTheExactRedirectAreAuthorization() {
        browser("org.example.browser", true, false);
        // authorize with a trailing slash, the dialog path, and the dialog path without its
        // version segment or slash all count as authorization.
        for (String url : new String[] {INSTAGRAM.replace("authorize?", "authorize/?"),
                FACEBOOK, FACEBOOK.replace("/v19.0", "").replace("oauth/?", "oauth?")}) {
            assertTrue(tap(url));
            assertEquals(url, "org.example.browser", opened().getPackage());
        }
        // A changed redirect, a different dialog path, or a non-OAuth page carrying a redirect_uri
        // are plain links, opened with no package set.
        for (String url : new String[] {INSTAGRAM + "x", FACEBOOK.replace("dialog", "dialogs"),
                "https://www.instagram.com/accounts/login?redirect_uri=" + CALLBACK}) {
            assertTrue(tap(url));
            assertNull(url, opened().getPackage());
        }
    }

    @Test public void facebookGetsPromptLoginUnlessAPromptIsSet() {
        browser("org.example.browser", true, false);
        tap(FACEBOOK);
        // Facebook dialogs gain prompt=login unless the URL already has a prompt; Instagram URLs
        // get none.
        assertEquals("login", opened().getData().getQueryParameter("prompt"));
        tap(FACEBOOK + "&prompt=consent");
        assertEquals("consent", opened().getData().getQueryParameter("prompt"));
        tap(INSTAGRAM);
        assertNull(opened().getData().getQueryParameter("prompt"));
    }

    @Test public void browsersAreTriedChromeFirstThenTheDefaultThenTheRest() {
        browser("org.example.other", false, false);
        browser("org.example.default", true, false);
        // Without com.android.chrome the default browser beats the others; once it is installed it
        // is chosen first.
        tap(INSTAGRAM);
        assertEquals("org.example.default", opened().getPackage());
        browser("com.android.chrome", false, false);
        tap(INSTAGRAM);
        assertEquals("com.android.chrome", opened().getPackage());
    }

    @Test public void customTabsAreUsedWhenABrowserOffersThem() {
        browser("org.example.default", true, false);
        browser("org.example.tabs", false, true);
        tap(INSTAGRAM);
        Intent intent = opened();
        assertEquals("org.example.tabs", intent.getPackage());
        // The SESSION extra marks a custom tabs intent; a browser offering custom tabs beats the
        // default.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test public void withoutABrowserTheUserIsTold() {
        assertTrue(tap(INSTAGRAM));
        // With no browser nothing starts and a toast asks for one.
        assertNull(opened());
        assertEquals("Для подключения Instagram нужен браузер", toast());
    }

    @Test public void otherLinksGoToAnotherAppOrAreDropped() {
        browser("org.example.browser", true, false);
        assertTrue(tap("https://example.com/a"));
        Intent intent = opened();
        assertEquals("https://example.com/a", intent.getDataString());
        // Other https links go out as browsable intents with no package set.
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(tap("mailto:a@example.com"));
        // Nothing handles mailto here, so starting it fails and the failure toast appears.
        assertEquals("Не удалось открыть ссылку", toast());
        for (String url : new String[] {"http://localhost:8443/app", "intent://x#Intent;end",
                "javascript:alert(1)"}) {
            assertTrue(tap(url));
        }
        assertNull(opened());
        // http on the site's host, intent: and javascript: URLs are swallowed without a toast; the
        // only toast is mailto's.
        assertEquals(1, ShadowToast.shownToastCount());
        // A subframe navigation is left to the WebView.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://ads.example/f", false)));
    }
}
