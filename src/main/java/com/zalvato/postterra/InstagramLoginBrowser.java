package com.zalvato.postterra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.List;

/** Узкий helper для Instagram OAuth. Он открывает OAuth-страницу во внешнем
 * браузере, предпочитая Chrome. */
final class InstagramLoginBrowser {

    /**
     * Package moved to the front of the browser list when it is installed.
     */
    private static final String CHROME = "com.android.chrome";

    private InstagramLoginBrowser() {
    }

    /** Проверка и Instagram-ветки, и общего Facebook Dialog OAuth. */
    static boolean isAuthorization(Uri uri, String redirectUri) {
        // Opaque URIs such as mailto: are rejected first, because getQueryParameter throws on
        // them.
        if (!"https".equals(uri.getScheme()) || !uri.isHierarchical()) {
            return false;
        }
        String host = uri.getEncodedAuthority();
        String path = uri.getEncodedPath();
        boolean instagram = "www.instagram.com".equalsIgnoreCase(host)
                && ("/oauth/authorize".equals(path)
                || "/oauth/authorize/".equals(path));
        // Accepts "/dialog/oauth", "/dialog/oauth/" and versioned forms such as
        // "/v19.0/dialog/oauth".
        boolean facebook = "www.facebook.com".equalsIgnoreCase(host)
                && path != null && path.matches(
                "(/v[0-9]+\\.[0-9]+)?/dialog/oauth/?");
        return (instagram || facebook)
                && redirectUri.equals(uri.getQueryParameter("redirect_uri"));
    }

    /** Добавляет prompt=login к Facebook OAuth, если prompt ещё не задан. */
    static Uri withInstagramChoice(Uri uri) {
        if (!"www.facebook.com".equalsIgnoreCase(uri.getEncodedAuthority())
                || uri.getQueryParameter("prompt") != null) {
            return uri;
        }
        // Appended at the end, with every other query parameter left as it was.
        return uri.buildUpon().appendQueryParameter("prompt", "login").build();
    }

    /** Возвращает false только если устройство вообще не может открыть сайт. */
    static boolean open(Activity activity, Uri uri) {
        Uri target = withInstagramChoice(uri);
        PackageManager packages = activity.getPackageManager();
        List<String> browsers = browsers(packages);
        if (browsers.isEmpty()) {
            return false;
        }

        // With ignoreDefault true, this picks the first browser in the given order that supports
        // Custom Tabs, or returns null if none does.
        String customTabs = CustomTabsClient.getPackageName(activity, browsers, true);
        if (customTabs != null) {
            CustomTabsIntent tabs = new CustomTabsIntent.Builder()
                    .setShowTitle(true).build();
            tabs.intent.setPackage(customTabs);
            try {
                tabs.launchUrl(activity, target);
                return true;
            } catch (ActivityNotFoundException ignored) {
                // Продолжаем обычным перебором браузеров.
            }
        }

        for (String browser : browsers) {
            Intent external = new Intent(Intent.ACTION_VIEW, target)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(browser);
            try {
                activity.startActivity(external);
                return true;
            } catch (ActivityNotFoundException ignored) {
                // Пробуем следующий установленный браузер.
            }
        }
        return false;
    }

    private static List<String> browsers(PackageManager packages) {
        // example.invalid is a reserved name that never resolves; it is used only to ask which
        // apps handle https links.
        Intent browse = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.invalid/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<String> result = new ArrayList<>();
        // MATCH_ALL also lists non-default handlers; a package with several matching activities is
        // added once.
        for (ResolveInfo info : packages.queryIntentActivities(browse,
                PackageManager.MATCH_ALL)) {
            String name = info.activityInfo.packageName;
            if (!result.contains(name)) {
                result.add(name);
            }
        }
        ResolveInfo preferred = packages.resolveActivity(browse,
                PackageManager.MATCH_DEFAULT_ONLY);
        // The user's default handler moves to the front. When no single default exists, the
        // resolved package is not in the list and the order stays as it is.
        if (preferred != null && result.remove(preferred.activityInfo.packageName)) {
            result.add(0, preferred.activityInfo.packageName);
        }
        // Applied last, so this package comes before even the default browser.
        if (result.remove(CHROME)) {
            result.add(0, CHROME);
        }
        return result;
    }
}
