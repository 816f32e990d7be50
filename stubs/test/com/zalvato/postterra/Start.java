/*
 * The start: launches MainActivity under Robolectric, the app's host here, as the launcher does,
 * or with a VIEW intent for the link given on the command line, as a tapped link does, and prints
 * what the app did. Not part of the test suite: mvn -q test-compile exec:exec [-Dlink=URL]
 */
package com.zalvato.postterra;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;

public class Start extends AppTest {
    public static void main(String[] args) {
        System.setProperty("postterra.link", args.length > 0 ? args[0] : "");
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void startsTheApp() {
        String link = System.getProperty("postterra.link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        start(intent, null);
        System.out.println("loaded: " + loaded());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        System.out.println("page shown: " + shows(0));
        System.out.println("spinner shown: " + shows(1));
        System.out.println("error screen shown: " + shows(2));
        app.pause().stop().destroy();
    }
}
