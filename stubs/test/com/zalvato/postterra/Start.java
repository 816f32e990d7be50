/*
 * The start: launches MainActivity under Robolectric, the app's host here, as the launcher does,
 * or with a VIEW intent for the link given on the command line, as a tapped link does, and prints
 * what the app did. Not part of the test suite: mvn -q test-compile exec:exec [-Dlink=URL]
 */
package com.zalvato.postterra;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("postterra.link", args.length > 0 ? args[0] : "");
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void start() {
        String link = System.getProperty("postterra.link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content))
                .getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        System.out.println("loaded: " + Shadows.shadowOf(web).getLastLoadedUrl());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        System.out.println("page shown: " + (web.getVisibility() == View.VISIBLE));
        System.out.println("spinner shown: " + (root.getChildAt(1).getVisibility() == View.VISIBLE));
        System.out.println("error screen shown: "
                + (root.getChildAt(2).getVisibility() == View.VISIBLE));
        app.pause().stop().destroy();
    }
}
