/*
 * Hosts the web app for one configured server host in a full-screen WebView, with a spinner and a
 * retry screen stacked over it in a FrameLayout. Every load goes through load and beginLoad, which
 * arm a 20-second timeout. The WebViewClient callbacks then either clear that timeout when the
 * page commits or finishes, or call showFailure to show the error view. consumeAppLink filters
 * incoming VIEW intents, and lifecycle events plus activity and permission results are forwarded
 * to the picker, billing and file-saver helpers, which onDestroy closes.
 */
package com.zalvato.postterra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    /**
     * Email confirmation fragments must be exactly 43 letters, digits, underscores or hyphens;
     * anything else opens the plain login page.
     */
    private static final Pattern EMAIL_LINK_TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
    private static final String EMAIL_CONFIRM = "/login/confirm";
    private static final String CALLBACK = "/api/instagram/oauth/callback";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The timeout runs on the main looper, so showFailure can touch views directly; the same
     * Runnable instance is used for every post and removal.
     */
    private final Runnable timeout = this::showFailure;
    private WebView web;
    private ProgressBar spinner;
    private LinearLayout error;
    /**
     * The retry button reloads this URL, and load replaces it with the start URL when it is null
     * or off-host.
     */
    private String retryUrl;
    /**
     * Set by showFailure and cleared by beginLoad; while it is true, page-finish callbacks leave
     * the error screen alone.
     */
    private boolean failed;
    private String host;
    private StoreBilling billing;
    private MediaPicker picker;
    private FileSaver files;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        host = getString(R.string.server_host);
        FrameLayout root = new FrameLayout(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Pads the root by the system bars, display cutout and keyboard so the page is never drawn
        // beneath them; returning CONSUMED keeps the children from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, inset) -> {
            Insets bars = inset.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        picker = new MediaPicker(this);
        setupWebView();
        billing = new StoreBilling(this, web, host);
        files = new FileSaver(this, web, host);

        spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
        error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setText("Не удалось открыть Postterra");
        text.setTextSize(19);
        error.addView(text);
        Button retry = new Button(this);
        retry.setText("Повторить");
        retry.setOnClickListener(view -> load(retryUrl));
        error.addView(retry);
        error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // An app link takes priority over saved state. A state that fails to restore (null) loads
        // the start page, while a successful restore skips load, so no timeout is armed and the
        // spinner is hidden at once.
        String link = consumeAppLink(getIntent());
        if (link != null) load(link);
        else if (state == null || web.restoreState(state) == null) load(startUrl());
        else {
            retryUrl = web.getUrl();
            spinner.setVisibility(View.GONE);
        }
    }

    private String startUrl() {
        return "https://" + host + "/app";
    }

    /**
     * Compares the encoded authority, so a URL carrying a port or user info, such as host:443, is
     * not treated as the app host; letter case is ignored.
     */
    private boolean isPostterra(Uri uri) {
        return uri != null && "https".equals(uri.getScheme())
            && host.equalsIgnoreCase(uri.getEncodedAuthority());
    }

    /**
     * Returns the URL to open, or null to ignore the intent, and clears the intent's data once a
     * link is taken. For example, /login/confirm with a valid 43-character fragment opens as
     * given, while the same link with any query string or a shorter fragment opens /login.
     */
    private String consumeAppLink(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri uri = intent.getData();
        if (!isPostterra(uri)) return null;
        if (EMAIL_CONFIRM.equals(uri.getEncodedPath())) {
            intent.setData(null);
            String token = uri.getEncodedFragment();
            if (uri.getEncodedQuery() == null && token != null
                && EMAIL_LINK_TOKEN.matcher(token).matches()) return uri.toString();
            return "https://" + host + "/login";
        }
        if (!CALLBACK.equals(uri.getEncodedPath())) return null;
        intent.setData(null);
        return uri.toString();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String link = consumeAppLink(intent);
        if (link != null) load(link);
    }

    /**
     * A null or off-host value is replaced by the start URL before loading.
     */
    private void load(String value) {
        Uri uri = value == null ? null : Uri.parse(value);
        retryUrl = isPostterra(uri) ? value : startUrl();
        beginLoad();
        web.loadUrl(retryUrl);
    }

    /**
     * Removing the timeout before posting it keeps at most one pending timeout.
     */
    private void beginLoad() {
        failed = false;
        error.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 20000);
    }

    /**
     * Reached from the timeout and from main-frame errors; it stops the load and swaps the WebView
     * for the retry screen.
     */
    private void showFailure() {
        failed = true;
        handler.removeCallbacks(timeout);
        web.stopLoading();
        web.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
    }

    private void setupWebView() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String version;
        // The app version is appended to the user agent, and 1 is reported if the package info
        // cannot be read.
        try {
            version = getPackageManager()
                .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            version = "1";
        }
        settings.setUserAgentString(settings.getUserAgentString()
            + " PostterraAndroid/" + version
            + " PostterraEmailLink/1");
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A null current URL parses to an empty URI, which fails the host check; returning
                // false cancels the file input.
                Uri current = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
                if (!isPostterra(current)) return false;
                return picker.open(params, callback);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request) {
                // Subframes and same-host pages stay in the WebView. Every other main-frame URL is
                // handled here and never loaded.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                if (isPostterra(uri)) return false;
                String callback = "https://" + host + CALLBACK;
                // OAuth authorization URLs for this host's callback go to an external browser.
                // Other https, mailto and tel links go to any browsable app, and all other schemes
                // are dropped.
                if (InstagramLoginBrowser.isAuthorization(uri, callback)) {
                    if (!InstagramLoginBrowser.open(MainActivity.this, uri)) {
                        Toast.makeText(MainActivity.this,
                            "Для подключения Instagram нужен браузер",
                            Toast.LENGTH_LONG).show();
                    }
                } else if ("https".equals(uri.getScheme())
                    || "mailto".equals(uri.getScheme()) || "tel".equals(uri.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(MainActivity.this,
                            "Не удалось открыть ссылку", Toast.LENGTH_LONG).show();
                    }
                }
                // No page load follows an overridden navigation, so the pending timeout is
                // cancelled here; otherwise it would show the error screen after 20 seconds.
                handler.removeCallbacks(timeout);
                spinner.setVisibility(View.GONE);
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Each page start becomes the retry target and restarts the timeout.
                retryUrl = url;
                beginLoad();
            }

            @Override public void onPageCommitVisible(WebView view, String url) {
                finishLoading();
            }

            @Override public void onPageFinished(WebView view, String url) {
                finishLoading();
                // Cookies are flushed after each page so the session survives the process being
                // killed.
                CookieManager.getInstance().flush();
            }

            private void finishLoading() {
                // onPageFinished still fires after a failure; this guard leaves that state as
                // showFailure set it.
                if (!failed) {
                    handler.removeCallbacks(timeout);
                    spinner.setVisibility(View.GONE);
                }
            }

            @Override public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError ignored) {
                // Failed images or scripts are ignored; only main-frame errors show the retry
                // screen.
                if (request.isForMainFrame()) showFailure();
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest
                request, WebResourceResponse response) {
                // Only 5xx main-frame responses count as failures; 4xx pages are shown as the
                // server sent them.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) showFailure();
            }
        });
    }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // The picker ignores results with any other request code.
        picker.onResult(requestCode, resultCode, result);
    }

    @Override public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        files.onPermissionResult(requestCode, results);
    }

    @Override protected void onResume() {
        super.onResume();
        billing.restore();
    }

    @Override protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the WebView history so that onCreate can restore it after recreation.
        web.saveState(state);
    }

    @Override protected void onDestroy() {
        // The timeout is cancelled first so it cannot touch a destroyed WebView; closing the
        // picker answers any pending file input with null.
        handler.removeCallbacks(timeout);
        picker.close();
        billing.close();
        files.close();
        web.destroy();
        super.onDestroy();
    }
}
