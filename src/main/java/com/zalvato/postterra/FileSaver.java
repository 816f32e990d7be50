/*
 * Saves files that pages in a WebView offer for download. Links to the configured host over https
 * are queued in the system DownloadManager with the WebView's cookies. Other links open in an
 * outside app. Blob and data links are read by a script injected into the page, which posts a
 * metadata message and then a payload message through a web message listener. The payload is
 * written on one background thread, into MediaStore on Android 10+ or into a public folder below
 * that. Below Android 10 each write waits for the storage permission, and the activity must
 * forward its permission result to onPermissionResult and call close when done.
 */
package com.zalvato.postterra;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Сохраняет файлы из WebView. Ссылки своего хоста уходят в DownloadManager,
 * а blob:/data: из <a download> читаются на странице и через мост сохраняются
 * напрямую (MediaStore на Android 10+). Картинки попадают в Pictures, видео —
 * в Movies, остальное — в Download. */
final class FileSaver {

    /**
     * Request code for the storage permission; onPermissionResult ignores any other code, so the
     * activity can forward every result here.
     */
    static final int PERMISSION_REQUEST = 372;

    /**
     * Name under which the listener object appears on the page as window.PostterraFiles; the page
     * script checks for it before intercepting a click.
     */
    private static final String BRIDGE = "PostterraFiles";
    /**
     * 150 MiB, or 157,286,400 bytes; a larger blob is never posted, and the page sends
     * {failed:'size'} instead.
     */
    private static final long PAGE_FILE_LIMIT = 150L * 1024L * 1024L;

    private final Activity activity;
    private final WebView web;
    private final String host;
    /**
     * False when the WebView lacks WEB_MESSAGE_LISTENER; then blob and data downloads cannot reach
     * native code and end in a failure toast.
     */
    private final boolean bridge;
    /**
     * Toasts must be shown on the main thread, so the worker posts them through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so writes run one at a time in the order their payloads arrived.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The page sends two messages per file: JSON metadata first, then the payload. This holds the
     * metadata between them, oldest first, for files saved at once. A payload that arrives with
     * no metadata waiting is dropped.
     */
    private final ArrayDeque<JSONObject> pendingMeta = new ArrayDeque<>();
    /**
     * Actions waiting for the permission result, in order. Only the first one asks for the
     * permission; the result runs them all.
     */
    private final List<Runnable> waitingPermission = new ArrayList<>();

    FileSaver(Activity activity, WebView web, String host) {
        this.activity = activity;
        this.web = web;
        this.host = host;
        bridge = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (bridge) {
            // Both the listener and the start script are limited to the https origin of host, so
            // pages from other origins get neither the bridge nor the script.
            WebViewCompat.addWebMessageListener(web, BRIDGE,
                    Collections.singleton("https://" + host), this::onMessage);
            // Without DOCUMENT_START_SCRIPT nothing is preinstalled, and pullFromPage injects the
            // script only when the WebView itself reports a blob or data download.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(web, pageScript(),
                        Collections.singleton("https://" + host));
            }
        }
        web.setDownloadListener(this::onDownload);
    }

    /**
     * The script is guarded by window.__postterraFiles, so pullFromPage can evaluate it again
     * safely. It catches both anchor.click() calls and capturing click events on anchors with a
     * download attribute and a blob: or data: href. It fetches the blob and sends an ArrayBuffer
     * when WEB_MESSAGE_ARRAY_BUFFER is supported, otherwise a data URL read by FileReader. save
     * resolves to true whenever the bridge exists, even after a failure.
     */
    private String pageScript() {
        boolean direct = WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER);
        return "(()=>{if(window.__postterraFiles)return;" +
                "window.__postterraFiles=true;" +
                "const limit=" + PAGE_FILE_LIMIT + ";" +
                "const local=a=>a instanceof HTMLAnchorElement&&a.hasAttribute('download')" +
                "&&/^(blob|data):/i.test(a.href);" +
                "const save=async(href,name)=>{const b=window." + BRIDGE + ";" +
                "if(!b)return false;try{const blob=await(await fetch(href)).blob();" +
                "if(blob.size>limit){b.postMessage(JSON.stringify({failed:'size'}));return true;}" +
                // The metadata is posted only once the bytes are read, right before them, so the
                // messages of files saved at once stay in pairs.
                (direct
                        ? "const data=await blob.arrayBuffer();"
                        : "const data=await new Promise((ok,no)=>{const r=new FileReader();" +
                        "r.onload=()=>ok(String(r.result));r.onerror=no;r.readAsDataURL(blob);});") +
                "b.postMessage(JSON.stringify({name:name||'',type:blob.type||''}));" +
                "b.postMessage(data);" +
                "}catch(e){b.postMessage(JSON.stringify({failed:'read'}));}return true;};" +
                "window.__postterraSave=save;" +
                "const click=HTMLAnchorElement.prototype.click;" +
                "HTMLAnchorElement.prototype.click=function(){if(local(this)&&window." +
                BRIDGE + "){void save(this.href,this.getAttribute('download'));return;}" +
                "return click.apply(this,arguments);};" +
                "document.addEventListener('click',e=>{const a=e.target instanceof Element?" +
                "e.target.closest('a'):null;if(!local(a)||!window." + BRIDGE + ")return;" +
                "e.preventDefault();void save(a.href,a.getAttribute('download'));},true);})();";
    }

    /** Слушатель загрузок WebView. blob:/data: для DownloadManager недоступны. */
    private void onDownload(String url, String agent, String disposition,
            String mime, long length) {
        // These URLs only exist inside the page, so their bytes have to be read there.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            pullFromPage(url);
            return;
        }
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme())
                || !host.equalsIgnoreCase(uri.getEncodedAuthority())) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException e) {
                toast(text("Не удалось открыть ссылку", "Could not open the link"));
            }
            return;
        }
        // Keeps only the bare type: "Text/HTML; charset=utf-8" becomes "text/html".
        String type = mime == null ? "" : mime.toLowerCase(Locale.ROOT).split(";")[0].trim();
        String name = cleanName(URLUtil.guessFileName(url, disposition,
                type.isEmpty() ? null : type), type);
        // Writing to a public directory through DownloadManager needs the storage permission below
        // Android 10, so the enqueue waits for it.
        withStorage(() -> {
            DownloadManager manager = (DownloadManager) activity
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                toast(failedText());
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The cookies and user agent are copied so the request is made under the same session
            // as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (agent != null) {
                request.addRequestHeader("User-Agent", agent);
            }
            if (!type.isEmpty()) {
                request.setMimeType(type);
            }
            request.setTitle(name);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            try {
                // This can throw when the public directory is unavailable, which the catch turns
                // into a failure toast.
                request.setDestinationInExternalPublicDir(folderFor(type),
                        "Postterra/" + name);
                manager.enqueue(request);
                // Only reports that the download has started; the notification shows when it
                // finishes.
                toast(startedText(type));
            } catch (RuntimeException failure) {
                toast(failedText());
            }
        });
    }

    private void pullFromPage(String url) {
        if (!bridge) {
            toast(failedText());
            return;
        }
        // Injects the script first, then calls its save with an empty name, so cleanName later
        // builds a timestamp name. JSONObject.quote makes the URL a valid JavaScript string
        // literal.
        web.evaluateJavascript(pageScript() + ";window.__postterraSave&&"
                + "window.__postterraSave(" + JSONObject.quote(url) + ",'')", null);
    }

    private void onMessage(WebView view, WebMessageCompat message, Uri source,
            boolean mainFrame, JavaScriptReplyProxy reply) {
        // Only the top frame may save; messages from frames are dropped.
        if (!mainFrame) {
            return;
        }
        if (message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER) {
            // Each payload is matched with the oldest waiting metadata.
            JSONObject meta = pendingMeta.poll();
            if (meta != null) {
                save(meta, message.getArrayBuffer(), null);
            }
            return;
        }
        String data = message.getData();
        if (data == null) {
            return;
        }
        // A string that starts with "data:" is a payload from the FileReader path; any other
        // string is read as metadata JSON.
        if (data.startsWith("data:")) {
            JSONObject meta = pendingMeta.poll();
            if (meta != null) {
                save(meta, null, data);
            }
            return;
        }
        try {
            JSONObject meta = new JSONObject(data);
            String failed = meta.optString("failed");
            if (!failed.isEmpty()) {
                // A failure message comes without a payload, so all waiting metadata is cleared
                // along with the toast.
                pendingMeta.clear();
                toast("size".equals(failed)
                        ? text("Файл слишком большой для сохранения на телефоне",
                                "The file is too large to save on the phone")
                        : failedText());
            } else {
                pendingMeta.add(meta);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * The type is stripped of parameters, and when it is empty the mime comes from the extension:
     * name "report.pdf" with type "" gives application/pdf. The permission check runs on the
     * calling thread, decoding and writing run on io, and the toast goes back to main.
     */
    private void save(JSONObject meta, byte[] bytes, String dataUrl) {
        String type = meta.optString("type").toLowerCase(Locale.ROOT).split(";")[0].trim();
        String name = cleanName(meta.optString("name"), type);
        String mime = type.isEmpty() ? mimeFromName(name) : type;
        withStorage(() -> io.execute(() -> {
            boolean saved;
            try {
                // Base64 decoding is done on the worker so a large data URL does not block the UI
                // thread.
                byte[] data = bytes == null ? decodeDataUrl(dataUrl) : bytes;
                saved = write(name, mime, data);
            } catch (RuntimeException failure) {
                saved = false;
            }
            // Copied into a final local because the lambda below cannot capture the reassigned
            // saved.
            boolean ok = saved;
            main.post(() -> toast(ok ? savedText(mime) : failedText()));
        }));
    }

    /**
     * "data:text/plain,a%20b" has no ";base64" header, so the body is percent-decoded to "a b" and
     * encoded as UTF-8; "data:image/png;base64,..." is Base64-decoded. A URL without a comma
     * throws, and save reports that as a failure.
     */
    private static byte[] decodeDataUrl(String url) {
        int comma = url.indexOf(',');
        if (comma < 0) {
            throw new IllegalArgumentException("data url");
        }
        String body = url.substring(comma + 1);
        return url.substring(0, comma).endsWith(";base64")
                ? Base64.decode(body, Base64.DEFAULT)
                : Uri.decode(body).getBytes(StandardCharsets.UTF_8);
    }

    /** Android 10+ — MediaStore, ниже — публичная папка со сканированием. */
    private boolean write(String name, String mime, byte[] bytes) {
        // The same mime decides the folder here and the MediaStore collection below, so both
        // always agree.
        String folder = folderFor(mime);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File directory = new File(Environment.getExternalStoragePublicDirectory(folder),
                        "Postterra");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    return false;
                }
                File file = new File(directory, name);
                // On a name clash, "photo.jpg" becomes "photo (1).jpg", then "photo (2).jpg",
                // until a free name is found.
                for (int copy = 1; file.exists(); copy++) {
                    file = new File(directory, numbered(name, copy));
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                // Scanning makes the new file show up in the gallery and other media apps.
                MediaScannerConnection.scanFile(activity,
                        new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
                return true;
            }
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/Postterra");
            // IS_PENDING 1 keeps the entry hidden from other apps until its bytes are written; it
            // is reset to 0 after the write.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection = mime.startsWith("image/")
                    ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : mime.startsWith("video/")
                    ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("No output stream");
                }
                out.write(bytes);
            } catch (IOException failure) {
                // A failed write deletes the row so no empty pending entry is left behind.
                resolver.delete(uri, null, null);
                return false;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * From Android 10 the action runs at once with no permission. Below that it runs at once only
     * if the permission is already held; otherwise it is queued, and only the first queued action
     * opens the system dialog.
     */
    private void withStorage(Runnable action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || activity.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            action.run();
            return;
        }
        waitingPermission.add(action);
        if (waitingPermission.size() == 1) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST);
        }
    }

    void onPermissionResult(int requestCode, int[] results) {
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        // The queue is copied and cleared before the actions run, so an action that reaches
        // withStorage again does not change the list being iterated.
        List<Runnable> actions = new ArrayList<>(waitingPermission);
        waitingPermission.clear();
        if (actions.isEmpty()) {
            return;
        }
        // Only one permission is requested, so the first result decides. A denial drops every
        // queued action with a single toast.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            actions.forEach(Runnable::run);
            return;
        }
        toast(text("Нет доступа к памяти телефона — файл не сохранён",
                "No storage access — the file was not saved"));
    }

    void close() {
        // Queued writes still finish, but a save after this is rejected by the executor.
        io.shutdown();
    }

    private static String folderFor(String mime) {
        if (mime.startsWith("image/")) {
            return Environment.DIRECTORY_PICTURES;
        }
        if (mime.startsWith("video/")) {
            return Environment.DIRECTORY_MOVIES;
        }
        return Environment.DIRECTORY_DOWNLOADS;
    }

    /**
     * "clip.MP4" looks up "mp4"; a name without a dot, or an unknown extension, gives
     * application/octet-stream.
     */
    private static String mimeFromName(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Reserved and control characters become "_", then leading dots are removed: "../a:b.txt"
     * becomes ".._a_b.txt" and then "_a_b.txt". An empty name, or the "downloadfile" fallback from
     * URLUtil.guessFileName, is replaced by "postterra-" plus a yyyyMMdd-HHmmss stamp and the
     * mime's extension. A name with no dot after its first character gets that extension: "photo"
     * with image/png becomes "photo.png".
     */
    private static String cleanName(String name, String mime) {
        String clean = name == null ? "" : name.replaceAll(
                "[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (clean.startsWith(".")) {
            clean = clean.substring(1);
        }
        if (clean.length() > 120) {
            // Keeps the last 120 characters, so the extension survives the cut.
            clean = clean.substring(clean.length() - 120);
        }
        String extension = mime.isEmpty() ? null
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (clean.isEmpty() || clean.startsWith("downloadfile")) {
            clean = "postterra-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                    .format(new Date()) + (extension == null ? "" : "." + extension);
        } else if (clean.lastIndexOf('.') < 1 && extension != null) {
            clean = clean + "." + extension;
        }
        return clean;
    }

    private static String numbered(String name, int copy) {
        int dot = name.lastIndexOf('.');
        // The copy number goes before the last dot: "a.tar.gz" becomes "a.tar (1).gz". A name with
        // no dot, or only a leading one, gets the number at the end.
        return dot < 1 ? name + " (" + copy + ")"
                : name.substring(0, dot) + " (" + copy + ")" + name.substring(dot);
    }

    /**
     * Russian, Ukrainian, Belarusian and Kazakh device languages get the Russian text; all other
     * languages get English.
     */
    private static boolean russian() {
        String language = Locale.getDefault().getLanguage();
        return "ru".equals(language) || "uk".equals(language)
                || "be".equals(language) || "kk".equals(language);
    }

    private static String text(String ru, String en) {
        return russian() ? ru : en;
    }

    private static String failedText() {
        return text("Не удалось сохранить файл", "Could not save the file");
    }

    /**
     * Used when DownloadManager starts a download; savedText is used after a direct write is done.
     */
    private static String startedText(String mime) {
        if (mime.startsWith("image/")) {
            return text("Сохраняю в Галерею — папка Pictures/Postterra",
                    "Saving to Gallery — Pictures/Postterra");
        }
        if (mime.startsWith("video/")) {
            return text("Сохраняю видео — папка Movies/Postterra",
                    "Saving the video — Movies/Postterra");
        }
        return text("Скачиваю в «Загрузки» — папка Download/Postterra",
                "Downloading to Download/Postterra");
    }

    private static String savedText(String mime) {
        if (mime.startsWith("image/")) {
            return text("Сохранено в Галерею — папка Pictures/Postterra",
                    "Saved to Gallery — Pictures/Postterra");
        }
        if (mime.startsWith("video/")) {
            return text("Видео сохранено — папка Movies/Postterra",
                    "Video saved — Movies/Postterra");
        }
        return text("Сохранено в «Загрузки» — папка Download/Postterra",
                "Saved to Download/Postterra");
    }

    private void toast(String text) {
        // Must run on the main thread; save reaches it through main.
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

}
