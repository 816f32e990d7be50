/*
 * Exercises the WebChromeClient file chooser. A request from the site starts a chooser around
 * ACTION_GET_CONTENT built from the accept types, sometimes with a camera capture intent whose
 * output is a FileProvider URI in the cache's capture folder, and the activity result is turned
 * into the Uri array given to the page's callback. answers gathers every callback value in order,
 * so answers.get(n) is the reply to the nth request. camera() installs a camera so a capture
 * intent can resolve.
 */
package com.zalvato.postterra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class MediaPickerTest extends AppTest {
    private static final Uri PICKED = Uri.parse("content://org.example.docs/document/7");
    private final List<Uri[]> answers = new ArrayList<>();

    @Before public void launch() throws Exception {
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's
        // cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The activity starts only after the cache is cleared, so its first FileProvider use
        // builds roots from this test's cache folder.
        start();
    }

    private void camera() {
        ComponentName component = new ComponentName("org.example.camera", "Camera");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Implicit activity intents resolve only to filters with CATEGORY_DEFAULT, so the camera's
        // filter needs it.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private boolean choose(boolean capture, int mode, String... types) {
        return shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add,
                params(capture, mode, types));
    }

    private Intent started() {
        // Takes the next started-for-result intent, or null when none was started, as asserted for
        // foreign pages.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent request, int result, Intent data) {
        // Delivers the result to the activity as if the started app had finished.
        shadowOf(activity).receiveResult(request, result, data);
    }

    @Test public void pickedOrCapturedFilesReachThePage() throws Exception {
        camera();
        assertTrue(choose(false, 0, "image/*"));
        Intent chooser = started();
        Intent source = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, source.getAction());
        assertEquals("image/*", source.getType());
        // With a camera installed and images accepted, the capture intent is offered as an initial
        // intent beside the picker.
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS,
                Intent.class))[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture file is shared through the app's camera FileProvider authority.
        assertEquals("com.zalvato.postterra.camera", output.getAuthority());
        answer(chooser, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertArrayEquals(new Uri[] {PICKED}, answers.get(0));
        // A photo taken wins over what the picker returned, and its file stays for the page.
        choose(false, 0, "image/jpeg");
        chooser = started();
        output = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS,
                Intent.class))[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider URI's last segment is the file name inside cacheDir/capture.
        File photo = new File(new File(activity.getCacheDir(), "capture"),
                output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        answer(chooser, Activity.RESULT_OK, new Intent().setData(PICKED));
        // The first round wrote nothing to its capture file, so the picked URI won; this file has
        // content, so its URI is returned instead.
        assertArrayEquals(new Uri[] {output}, answers.get(1));
        assertTrue(photo.exists());
    }

    @Test public void acceptTypesModeAndCapture() {
        camera();
        choose(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                ".pdf, Video/MP4 ,application/pdf", null);
        Intent chooser = started();
        Intent source = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", source.getType());
        assertArrayEquals(new String[] {"video/mp4", "application/pdf"},
                source.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(source.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // No image type is accepted here and no camera is offered.
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        // A second request answers the first with null.
        choose(true, 0, "");
        assertNull(answers.get(0));
        // Capture with an empty type starts the camera directly, with no chooser.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().getAction());
    }

    @Test public void refusedSelectionsAndCancelAnswerNull() {
        // Robolectric grants every URI permission, so the refusals seen here are the app's own
        // authority and a file: URI.
        choose(false, 0, "*/*");
        Intent chooser = started();
        // A URI under the app's own capture authority is refused.
        answer(chooser, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.zalvato.postterra.camera/capture/x.jpg")));
        assertNull(answers.get(0));
        choose(false, 0, "*/*");
        // A file: URI is refused.
        answer(started(), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a")));
        assertNull(answers.get(1));
        choose(false, 0, "*/*");
        // Cancel answers null.
        answer(started(), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test public void dayOldCapturesAreRemovedAndForeignPagesGetNoPicker() throws Exception {
        File folder = new File(activity.getCacheDir(), "capture");
        folder.mkdirs();
        File old = new File(folder, "photo-old.jpg");
        File fresh = new File(folder, "photo-new.jpg");
        old.createNewFile();
        fresh.createNewFile();
        // 25 hours old, past a day; start() builds a new activity, which removes the old capture
        // and keeps the fresh one.
        old.setLastModified(System.currentTimeMillis() - 25 * 3600_000L);
        start();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        web.loadUrl("https://elsewhere.example/upload");
        // A chooser request from a page off SITE is declined with false and starts nothing.
        assertFalse(choose(false, 0, "image/*"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
