/*
 * Covers saving files from the WebView. DownloadListener calls for the site's https URLs become
 * DownloadManager requests that carry the site's cookie and the given user agent, other URLs are
 * handed to another app, and blob: URLs make the page run a save script. Files the page sends over
 * the FILES channel arrive as a JSON metadata message followed by a payload, either bytes or a
 * data: URL, and end up in MediaStoreProvider, whose items map the tests inspect. Each test gets a
 * fresh provider and activity.
 */
package com.zalvato.postterra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FileSaverTest extends AppTest {
    private static final String FILES = "PostterraFiles";
    private MediaStoreProvider media;

    @Before public void launch() {
        // The toast texts asserted below are the English ones, so the locale is fixed before the
        // activity is created.
        Locale.setDefault(Locale.ENGLISH);
        // Registered before start, so MediaStore URIs resolve to this provider. The tests read
        // media.items in insertion order, taking the first key as the first file saved.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        start();
    }

    private DownloadListener downloads() {
        return shadowOf(web).getDownloadListener();
    }

    private DownloadManager.Request download(String url, String disposition, String mime) {
        // 10 is the content length argument. The listener runs synchronously, so any request is
        // already enqueued when the shadow is read.
        downloads().onDownloadStart(url, "Agent/1", disposition, mime, 10);
        ShadowDownloadManager manager = shadowOf((DownloadManager)
                activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Returns the newest enqueued request, or null when nothing was enqueued; tests use null
        // to detect a link sent to another app.
        return manager.getRequestCount() == 0 ? null
                : manager.getRequest(manager.getRequestCount() - 1);
    }

    private static String header(DownloadManager.Request request, String name) {
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            if (header.first.equals(name)) return header.second;
        }
        return null;
    }

    private boolean page(Object message) {
        // Posts from SITE with the flag set to true; the result says whether the channel accepted
        // the message, and a post from another origin returns false.
        return SupportLibReflectionUtil.post(web, FILES, SITE, true, message);
    }

    private ContentValues saved() throws InterruptedException {
        // A toast appears once a save ends, whether it worked or not, so waiting for one means the
        // background write is over. Returns the first stored item, or null when nothing was
        // stored.
        await(() -> toast() != null);
        return media.items.isEmpty() ? null : media.items.values().iterator().next();
    }

    @Test public void hostDownloadsGoToDownloadManager() {
        CookieManager.getInstance().setCookie(SITE, "session=abc");
        DownloadManager.Request request = download(SITE + "/files/7",
                "attachment; filename=\"photo.png\"", "Image/PNG; q=1");
        assertEquals(SITE + "/files/7", shadowOf(request).getUri().toString());
        assertEquals("session=abc", header(request, "Cookie"));
        assertEquals("Agent/1", header(request, "User-Agent"));
        // 'Image/PNG; q=1' is lowercased and loses its parameters, giving image/png, which also
        // selects the Pictures folder.
        assertEquals("image/png", shadowOf(request).getMimeType());
        // The title is the quoted filename from Content-Disposition.
        assertEquals("photo.png", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath()
                .endsWith("/Pictures/Postterra/photo.png"));
        assertEquals("Saving to Gallery — Pictures/Postterra", toast());
    }

    @Test public void fileNamesAreCleanedAndFoldersFollowTheType() {
        DownloadManager.Request request = download(SITE + "/f",
                "attachment; filename=\"..clip:1.mp4\"", "video/mp4");
        // '..clip:1.mp4' loses its leading dots and the colon becomes an underscore, giving
        // clip_1.mp4; the video type selects Movies.
        assertEquals("clip_1.mp4", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().contains("/Movies/Postterra/"));
        String longName = "a".repeat(130) + ".pdf";
        request = download(SITE + "/f", "attachment; filename=\"" + longName + "\"", "");
        // A 134-character name is cut to its last 120 characters, which keeps the .pdf extension;
        // an empty MIME type falls back to the Download folder.
        assertEquals(longName.substring(longName.length() - 120), shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().contains("/Download/Postterra/"));
        request = download(SITE + "/", null, "image/jpeg");
        // With no disposition and the path '/', the name is built from the date and time, 8 digits
        // and 6 digits, with the extension taken from the type, here .jpg for image/jpeg.
        assertTrue(shadowOf(request).getTitle().toString()
                .matches("postterra-[0-9]{8}-[0-9]{6}\\.jpg"));
    }

    @Test public void foreignAndHttpLinksOpenInAnotherApp() {
        // Plain http on the site's own host and port is not downloaded. Like a foreign https URL,
        // it is opened in another app, so download() returns null.
        assertNull(download("http://localhost:8443/files/7", null, "image/png"));
        assertEquals("http://localhost:8443/files/7",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(download("https://elsewhere.example/a.png", null, "image/png"));
        assertEquals("https://elsewhere.example/a.png",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void pageFilesAreSavedThroughMediaStore() throws Exception {
        // The first script the activity installs in the WebView references
        // window.__postterraFiles.
        assertTrue(SupportLibReflectionUtil.scripts(web).get(0).contains("window.__postterraFiles"));
        assertTrue(page("{\"name\":\"cat.png\",\"type\":\"image/png\"}"));
        // A payload is paired with the metadata message sent before it.
        assertTrue(page(new byte[] {1, 2, 3}));
        ContentValues item = saved();
        assertEquals("cat.png", item.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", item.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/Postterra", item.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING ends at 0, so the item is published after its bytes are written.
        assertEquals(0, (int) item.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The provider records the collection URI each item was inserted into; images go to the
        // Images collection of the primary external volume.
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                .toString(), item.getAsString("collection"));
        assertArrayEquals(new byte[] {1, 2, 3}, media.bytes(media.items.keySet().iterator().next()));
        assertEquals("Saved to Gallery — Pictures/Postterra", toast());
    }

    @Test public void dataUrlsAreDecodedAndTypesGuessedFromTheName() throws Exception {
        // Two files saved at once: both metadata messages come before the payloads.
        page("{\"name\":\"notes.txt\",\"type\":\"\"}");
        page("{\"name\":\"clip.mp4\",\"type\":\"video/mp4\"}");
        // Payloads pair with waiting metadata first in, first out: the text data URL goes with
        // notes.txt and the base64 one with clip.mp4.
        page("data:text/plain,a%20b");
        page("data:video/mp4;base64,AAEC");
        await(() -> ShadowToast.shownToastCount() == 2);
        ContentValues item = saved();
        assertEquals("notes.txt", item.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The empty type is guessed from the .txt extension.
        assertEquals("text/plain", item.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download/Postterra", item.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Uri first = media.items.keySet().iterator().next();
        // A data URL without base64 is percent-decoded: 'a%20b' becomes 'a b'.
        assertEquals("a b", new String(media.bytes(first), StandardCharsets.UTF_8));
        Uri second = media.items.keySet().toArray(new Uri[0])[1];
        // The base64 payload is stored decoded, under the Movies folder that its video type
        // selects.
        assertArrayEquals(new byte[] {0, 1, 2}, media.bytes(second));
        assertEquals("Movies/Postterra",
                media.items.get(second).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test public void bytesWithoutMetadataAndFailuresSaveNothing() throws Exception {
        // Bytes with no metadata waiting are dropped.
        page(new byte[] {1});
        page("{\"name\":\"a.png\",\"type\":\"image/png\"}");
        // A failure report uses up the waiting a.png metadata and shows a toast chosen by the
        // reason; 'size' gives the too-large text.
        page("{\"failed\":\"size\"}");
        assertEquals("The file is too large to save on the phone", toast());
        page(new byte[] {1});
        // A 'read' failure shows the generic text, even with no metadata waiting.
        page("{\"failed\":\"read\"}");
        assertEquals("Could not save the file", toast());
        // A message from another origin is refused outright.
        assertFalse(SupportLibReflectionUtil.post(web, FILES, "https://elsewhere.example", true,
                "{\"name\":\"a.png\"}"));
        // With the flag false nothing is queued, so the bytes that follow are dropped as well.
        SupportLibReflectionUtil.post(web, FILES, SITE, false, "{\"name\":\"a.png\"}");
        page(new byte[] {1});
        // Writes run in order, so once b.png is saved nothing before it was.
        page("{\"name\":\"b.png\",\"type\":\"image/png\"}");
        page(new byte[] {2});
        // Three toasts: the size failure, the read failure and the b.png save.
        await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(1, media.items.size());
        assertEquals("b.png", saved().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test public void filesWaitingForStoragePermissionAreAllSaved() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // On P, saving writes to the public folders and waits for WRITE_EXTERNAL_STORAGE. SDK_INT
        // is changed by reflection and restored in finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            page("{\"name\":\"a.png\",\"type\":\"image/png\"}");
            page(new byte[] {1});
            page("{\"name\":\"b.txt\",\"type\":\"text/plain\"}");
            page("data:text/plain,b");
            // A grant delivered with FileSaver's request code releases every file queued while
            // waiting, here one of each payload kind.
            activity.onRequestPermissionsResult(FileSaver.PERMISSION_REQUEST,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            await(() -> ShadowToast.shownToastCount() == 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Postterra/a.png").isFile());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Postterra/b.txt").isFile());
    }

    @Test public void blobDownloadsMakeThePageReadTheFile() {
        // A blob: URL can only be read inside the page, so the listener has the page call
        // window.__postterraSave with the quoted URL and an empty second argument.
        downloads().onDownloadStart("blob:" + SITE + "/1234", "Agent/1", null, "image/png", 3);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith(
                "window.__postterraSave(" + JSONObject.quote("blob:" + SITE + "/1234") + ",'')"));
    }
}
