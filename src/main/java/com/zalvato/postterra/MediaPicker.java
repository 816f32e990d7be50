/*
 * Connects the WebView's file input to the system content picker and the camera. open stores the
 * WebView callback and builds a GET_CONTENT chooser from the accept types. It may add a camera
 * intent whose output is a temporary file in the cache capture folder, exposed through a
 * FileProvider URI. onResult turns the returned selection into URIs and hands them to the
 * callback, then clears it. close answers any callback still waiting with null and removes the
 * unreturned capture file and its URI grants; the three mutable fields hold the single request in
 * progress.
 */
package com.zalvato.postterra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

final class MediaPicker {
    private static final int REQUEST = 371;
    private final Activity activity;
    private final String authority;
    private final File captures;
    private ValueCallback<Uri[]> callback;
    private Uri captureUri;
    private File captureFile;

    MediaPicker(Activity activity) {
        this.activity = activity;
        // Capture URIs are built under this authority, and canReadSelection refuses selections
        // under it.
        authority = activity.getPackageName() + ".camera";
        captures = new File(activity.getCacheDir(), "capture");
        // Drop camera captures left over for more than a day
        File[] expired = captures.listFiles();
        if (expired != null) {
            for (File item : expired) {
                if (item.lastModified() < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
                    item.delete();
                }
            }
        }
    }

    boolean open(WebChromeClient.FileChooserParams params, ValueCallback<Uri[]> next) {
        close();
        callback = next;
        var types = new LinkedHashSet<String>();
        for (String raw : params.getAcceptTypes()) {
            if (raw == null) continue;
            for (String type : raw.split(",")) {
                type = type.trim().toLowerCase(Locale.ROOT);
                if (type.contains("/")) types.add(type);
            }
        }
        if (types.isEmpty()) types.add("*/*");
        Intent source = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        source.setType(types.size() == 1 ? types.iterator().next() : "*/*");
        if (types.size() > 1) {
            source.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        source.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        );
        Intent chooser = Intent.createChooser(source, null);
        // The camera is offered beside the chooser, or launched directly when the input requests
        // capture.
        Intent camera = types.contains("*/*") || types.contains("image/*")
            || types.contains("image/jpeg") ? cameraIntent() : null;
        if (camera != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
        }
        try {
            activity.startActivityForResult(
                params.isCaptureEnabled() && camera != null ? camera : chooser,
                REQUEST
            );
        } catch (ActivityNotFoundException ignored) {
            // If no activity can be started, close answers the callback with null.
            close();
        }
        return true;
    }

    /**
     * Returns null when there is no camera app, the folder cannot be created or the temp file
     * fails. The ClipData and grant flags let the camera app write to the FileProvider URI.
     */
    private Intent cameraIntent() {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (capture.resolveActivity(activity.getPackageManager()) == null) return null;
        try {
            if (!captures.isDirectory() && !captures.mkdirs()) return null;
            captureFile = File.createTempFile("photo-", ".jpg", captures);
            captureUri = FileProvider.getUriForFile(activity, authority, captureFile);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            capture.setClipData(ClipData.newRawUri("Postterra", captureUri));
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return capture;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Accepts only content URIs outside the capture authority for which this process currently
     * holds read permission.
     */
    private boolean canReadSelection(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            && !authority.equals(uri.getAuthority())
            && activity.checkUriPermission(
                uri, android.os.Process.myPid(), android.os.Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST || callback == null) return;
        var files = new ArrayList<Uri>();
        if (resultCode == Activity.RESULT_OK) {
            // A non-empty capture file wins over any returned data; an empty one means the camera
            // produced nothing.
            if (captureFile != null && captureFile.length() > 0) {
                files.add(captureUri);
            } else if (data != null) {
                if (data.getClipData() != null) {
                    for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                        Uri item = data.getClipData().getItemAt(index).getUri();
                        if (canReadSelection(item)) files.add(item);
                    }
                } else if (canReadSelection(data.getData())) {
                    files.add(data.getData());
                }
            }
        }
        // The callback is cleared before close so close does not send null first, and a returned
        // capture file is detached so close keeps it for the page to read.
        ValueCallback<Uri[]> next = callback;
        callback = null;
        if (files.contains(captureUri)) captureFile = null;
        close();
        // An empty selection is reported as null, which the WebView treats as a cancelled choice.
        next.onReceiveValue(files.isEmpty() ? null : files.toArray(new Uri[0]));
    }

    void close() {
        // Because open calls this first, an earlier request still waiting is answered with null
        // before a new one begins.
        if (callback != null) callback.onReceiveValue(null);
        callback = null;
        if (captureUri != null) {
            activity.revokeUriPermission(captureUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (captureFile != null) captureFile.delete();
        captureFile = null;
        captureUri = null;
    }
}
