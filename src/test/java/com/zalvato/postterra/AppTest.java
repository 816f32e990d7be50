/*
 * Base for the app's Robolectric tests. start builds MainActivity from an intent and an optional
 * saved-state bundle and runs it through setup. views() then stores the activity, its root layout
 * and the WebView at the root's first child in shared fields that subclasses read. The other
 * helpers read state back through Robolectric shadows (last loaded URL, child visibility, the
 * installed WebViewClient, latest toast), or build FileChooserParams and WebResourceRequest
 * objects that tests feed straight to the WebView callbacks. views() must run again after anything
 * that replaces the activity, such as recreate, or the fields keep pointing at the old one.
 */
package com.zalvato.postterra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as Robolectric starts it and reaches the views that it builds. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Origin the tests treat as the app's own site; expected URLs are built from it.
     */
    static final String SITE = "https://localhost:8443";
    ActivityController<MainActivity> app;
    MainActivity activity;
    ViewGroup root;
    WebView web;

    MainActivity start(Intent intent, Bundle state) {
        app = Robolectric.buildActivity(MainActivity.class, intent);
        // setup drives the activity through create, start, post-create, resume and visible; the
        // bundle form hands the state to onCreate so restoring can be tested.
        if (state == null) app.setup();
        else app.setup(state);
        return views();
    }

    /** The current activity of app and the views that it built. */
    MainActivity views() {
        activity = app.get();
        // android.R.id.content holds what setContentView installed. The tests rely on its first
        // child being a ViewGroup whose children are the WebView first and then the other screens,
        // which is why shows() can index them.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        return activity;
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN), null);
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * child indexes root, so 0 is always the WebView; subclasses name the other indexes.
     */
    boolean shows(int child) {
        return root.getChildAt(child).getVisibility() == View.VISIBLE;
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /** Runs the main thread's queue until the condition holds, for background work. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of about 10 ms, roughly five seconds, before it gives up without
        // failing; the caller's assertions then report the problem. Idling runs callbacks posted
        // to the main thread, and the sleep lets real background threads make progress.
        for (int tries = 0; tries < 500 && !done.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle so that main-thread callbacks posted by the work that just finished, such
        // as a toast, have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        // Null while no toast has been shown in the current test, which callers treat as not done
        // yet.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Only mode, accept types and capture carry test values; title, filename hint and createIntent
     * return null. With no types passed, the varargs make getAcceptTypes return an empty array,
     * not null.
     */
    static WebChromeClient.FileChooserParams params(boolean capture, int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() {
                return mode;
            }

            @Override public String[] getAcceptTypes() {
                return types;
            }

            @Override public boolean isCaptureEnabled() {
                return capture;
            }

            @Override public CharSequence getTitle() {
                return null;
            }

            @Override public String getFilenameHint() {
                return null;
            }

            @Override public Intent createIntent() {
                return null;
            }
        };
    }

    /**
     * A GET with a user gesture that is never a redirect; only the URL and the main-frame flag
     * vary between tests.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override public boolean isRedirect() {
                return false;
            }

            @Override public boolean hasGesture() {
                return true;
            }

            @Override public String getMethod() {
                return "GET";
            }

            @Override public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
