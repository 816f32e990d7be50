/*
 * Checks MainActivity's WebView shell, whose root children 0, 1 and 2 are the WebView, a spinner
 * and an error screen. The tests call the WebViewClient callbacks directly and advance the main
 * looper's clock to see which child shows. Covered are the start URL and WebView settings, error
 * handling and retry, a 20-second watchdog that shows the error screen when a started page never
 * becomes visible, which app links are loaded as given, back navigation, and history restored
 * after recreation.
 */
package com.zalvato.postterra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    /**
     * 43 characters from the URL-safe base64 alphabet. appLinks shows that one character fewer, or
     * an added query string, sends a confirm link to /login.
     */
    private static final String TOKEN = "abcdefghijABCDEFGHIJ0123456789_-abcdefghijk";
    private static final int WEB = 0;
    private static final int SPINNER = 1;
    private static final int ERROR = 2;

    @Test public void opensTheSite() {
        start();
        assertEquals(SITE + "/app", loaded());
        assertTrue(shows(SPINNER));
        WebSettings settings = web.getSettings();
        // The default user agent is kept, with the app and email-link markers appended.
        assertTrue(settings.getUserAgentString().endsWith(" PostterraAndroid/1.0 PostterraEmailLink/1"));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        // File and content access are off and mixed content is never allowed.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test public void closeAnswersThePickerRemovesTheWatchdogAndDestroysTheWebView() {
        start();
        List<Uri[]> answers = new ArrayList<>();
        // An open file chooser must get an answer before the activity dies; params with no types
        // give an empty accept list.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params(false, 0));
        app.pause().stop().destroy();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        // Thirty seconds is past the 20-second watchdog, so the absent error screen shows the
        // watchdog was removed on destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertFalse(shows(ERROR));
    }

    @Test public void mainFrameErrorShowsTheErrorScreenAndRetryReloads() {
        start();
        client().onPageStarted(web, SITE + "/feed", null);
        // An error on a subresource leaves the page showing; only the main-frame error below
        // switches to the error screen.
        client().onReceivedError(web, request(SITE + "/img.png", false), null);
        assertTrue(shows(WEB));
        client().onReceivedError(web, request(SITE + "/feed", true), null);
        assertTrue(shows(ERROR));
        assertFalse(shows(WEB));
        assertFalse(shows(SPINNER));
        ViewGroup screen = (ViewGroup) root.getChildAt(ERROR);
        assertEquals("Не удалось открыть Postterra", ((TextView) screen.getChildAt(0)).getText());
        Button retry = (Button) screen.getChildAt(1);
        assertEquals("Повторить", retry.getText());
        // Retry reloads the page that last started, not the start page, and brings the spinner
        // back.
        retry.performClick();
        assertEquals(SITE + "/feed", loaded());
        assertFalse(shows(ERROR));
        assertTrue(shows(SPINNER));
    }

    @Test public void onlyServerErrorsReplaceThePage() {
        start();
        // A 404 on the main frame and a 503 on a subresource both leave the page in place; a 502
        // on the main frame shows the error screen.
        client().onReceivedHttpError(web, request(SITE + "/app", true), response(404));
        assertFalse(shows(ERROR));
        client().onReceivedHttpError(web, request(SITE + "/x.js", false), response(503));
        assertFalse(shows(ERROR));
        client().onReceivedHttpError(web, request(SITE + "/app", true), response(502));
        assertTrue(shows(ERROR));
    }

    @Test public void watchdogFiresAfterTwentySecondsWithoutCommit() {
        start();
        // 19 seconds is under the watchdog's limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(shows(ERROR));
        // The commit hides the spinner and cancels the watchdog, so the next 30 seconds pass with
        // no error screen.
        client().onPageCommitVisible(web, SITE + "/app");
        assertFalse(shows(SPINNER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(shows(ERROR));
        // A new page start arms the watchdog again, and 20 seconds without a commit show the error
        // screen.
        client().onPageStarted(web, SITE + "/app", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shows(ERROR));
    }

    @Test public void retryOfAForeignPageFallsBackToTheStartPage() {
        start();
        client().onPageStarted(web, "https://elsewhere.example/page", null);
        client().onReceivedError(web, request("https://elsewhere.example/page", true), null);
        ((ViewGroup) root.getChildAt(ERROR)).getChildAt(1).performClick();
        // Retrying a URL off SITE loads the start page, SITE/app, instead.
        assertEquals(SITE + "/app", loaded());
    }

    @Test public void appLinks() {
        // A confirm link with exactly the token form in its fragment loads as given; a shorter
        // token or an added query sends it to /login. The OAuth callback loads with its query, and
        // any other site path opens /app.
        start(link(SITE + "/login/confirm#" + TOKEN), null);
        assertEquals(SITE + "/login/confirm#" + TOKEN, loaded());
        start(link(SITE + "/login/confirm#" + TOKEN.substring(1)), null);
        assertEquals(SITE + "/login", loaded());
        start(link(SITE + "/login/confirm?next=1#" + TOKEN), null);
        assertEquals(SITE + "/login", loaded());
        start(link(SITE + "/api/instagram/oauth/callback?code=abc&state=xyz"), null);
        assertEquals(SITE + "/api/instagram/oauth/callback?code=abc&state=xyz", loaded());
        start(link(SITE + "/settings"), null);
        assertEquals(SITE + "/app", loaded());
        // A link delivered to the running activity through newIntent follows the same rules.
        app.newIntent(link(SITE + "/settings"));
        assertEquals(SITE + "/app", loaded());
        app.newIntent(link(SITE + "/login/confirm#" + TOKEN));
        assertEquals(SITE + "/login/confirm#" + TOKEN, loaded());
    }

    @Test public void linkAtLaunchWinsOverSavedState() {
        start();
        Bundle state = new Bundle();
        web.saveState(state);
        // The link given at launch is loaded even though saved WebView history is passed in.
        start(link(SITE + "/api/instagram/oauth/callback?code=1"), state);
        assertEquals(SITE + "/api/instagram/oauth/callback?code=1", loaded());
    }

    @Test public void backGoesThroughHistoryThenLeaves() {
        start();
        shadowOf(web).pushEntryToHistory(SITE + "/app");
        shadowOf(web).pushEntryToHistory(SITE + "/feed");
        // Back steps through WebView history while there is any and then finishes the activity.
        activity.onBackPressed();
        assertEquals(SITE + "/app", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void recreationRestoresHistoryWithoutAReload() {
        start();
        shadowOf(web).pushEntryToHistory(SITE + "/app");
        shadowOf(web).pushEntryToHistory(SITE + "/feed");
        // recreate replaces the activity, so views() must refresh the stored fields.
        app.recreate();
        views();
        // The restored history's current entry is /feed and going back is possible; the spinner
        // stays hidden and the watchdog never fires.
        assertEquals(SITE + "/feed", loaded());
        assertTrue(web.canGoBack());
        assertFalse(shows(SPINNER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(shows(ERROR));
    }

    private static WebResourceResponse response(int status) {
        // Only the status code varies; reason phrase and headers are fixed.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", null, null);
    }
}
